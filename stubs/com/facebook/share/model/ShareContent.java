package com.facebook.share.model;

/**
 * Stand-in for the Facebook SDK's share content.
 */
public abstract class ShareContent {
}
