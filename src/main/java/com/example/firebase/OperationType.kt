/*
 * Fixed set of Firestore operation kinds, each carrying the lowercase name written into error
 * reports.
 */
package com.example.firebase

/**
 * Enum representing Firestore CRUD operations for rules validation context.
 */
enum class OperationType(val value: String) {
    CREATE("create"),
    UPDATE("update"),
    DELETE("delete"),
    LIST("list"),
    GET("get"),
    WRITE("write");
}
