package com.galvaren.printicularsdk.model.jsonapi.content;

import java.io.Serializable;

/**
 * Notification part of a content item; the app reads none of its members.
 */
public class StandardAppNotification implements Serializable {
}
