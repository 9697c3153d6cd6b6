// Stand-in for the Fast Android Networking library (not served here): request priority.
package com.androidnetworking.common;

public enum Priority {
    LOW,
    MEDIUM,
    HIGH,
    IMMEDIATE
}
