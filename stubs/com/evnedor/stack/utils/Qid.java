/*
 * Stand-in for the host framework com.evnedor.stack (not served by any registry): only the members
 * that the login module and the example host call.
 */
package com.evnedor.stack.utils;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.io.Serializable;
import java.util.UUID;

/**
 * A random identifier, equal by value. Its representation is its string form, in JSON too.
 */
public final class Qid implements Serializable {
    private static final long serialVersionUID = 1L;

    private final UUID value;

    private Qid(UUID value) {
        this.value = value;
    }

    public static Qid random() {
        return new Qid(UUID.randomUUID());
    }

    /**
     * Throws IllegalArgumentException when the representation is not one of a Qid.
     */
    @JsonCreator
    public static Qid fromRepresentation(String representation) {
        return new Qid(UUID.fromString(representation));
    }

    @JsonValue
    @Override
    public String toString() {
        return value.toString();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Qid && value.equals(((Qid) other).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }
}
