package de.rendavia.mticket.model.content;

/**
 * Content item "date".
 */
public class DateItem extends ContentItem {
}
