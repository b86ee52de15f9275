// Stand-in for Capacitor's PermissionState, written from this project's callers.
package com.getcapacitor;

/**
 * Only two states exist here; Capacitor also has DENIED and PROMPT_WITH_RATIONALE.
 */
public enum PermissionState {
    GRANTED,
    PROMPT
}
