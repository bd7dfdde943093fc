/*
 * Plain holder whose public fields JsonObjectMapper writes by member name.
 */
package de.rendavia.mticket.model;

/**
 * Details of a content entry: {"title", "text"}, mapped member by member (ContentDetailDeserializer).
 */
public class ContentDetail {

    public String title;
    public String text;
}
