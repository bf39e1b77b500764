package com.raltara.service;

/**
 * The app's listener for the push service, handed to it through ApplicationHolder.setPushListener.
 */
public interface PushListener {
}
