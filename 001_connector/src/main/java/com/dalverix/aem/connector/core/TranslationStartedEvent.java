/*
 * Holds only a TOPIC string constant for the translation-started event.
 */
package com.dalverix.aem.connector.core;

public class TranslationStartedEvent {
    public static final String TOPIC = "com/dalverix/aem/connector/TranslationStarted";
}
