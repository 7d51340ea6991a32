package com.selsalor.galterel.control.events;

/**
 * Event posted if the session token is invalid and the application requires a new login.
 */
public class TokenInvalidEvent {
}
