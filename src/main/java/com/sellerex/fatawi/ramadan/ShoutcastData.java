package com.sellerex.fatawi.ramadan;

/**
 * The stream metadata that ShoutcastReader fills from a Shoutcast statistics page.
 */
public class ShoutcastData extends StreamMetadata {
}
