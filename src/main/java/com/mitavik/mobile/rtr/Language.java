package com.mitavik.mobile.rtr;

/**
 * The languages the recognition engine can read.
 */
public enum Language {
    English
}
