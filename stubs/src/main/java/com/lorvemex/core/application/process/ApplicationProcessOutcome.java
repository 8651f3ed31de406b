package com.lorvemex.core.application.process;

/** Stand-in for the framework's ApplicationProcessOutcome: a named outcome, equal by name. */
public class ApplicationProcessOutcome implements IApplicationProcessOutcome {

    private final String name;

    public ApplicationProcessOutcome(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ApplicationProcessOutcome && name.equals(((ApplicationProcessOutcome) other).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
