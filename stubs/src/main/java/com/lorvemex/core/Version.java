/*
 * Missing trailing parts count as zero, so "1.8" equals "1.8.0" and both hash alike, and "1.12"
 * sorts after "1.8".
 */
package com.lorvemex.core;

import java.util.Arrays;

/** Stand-in for the framework's Version: a dotted version such as "1.8" or "1.12", compared part by part. */
public class Version implements IVersion {

    private final int[] parts;

    private Version(int[] parts) {
        this.parts = parts;
    }

    public static IVersion getInstance(String version) {
        String[] texts = version.trim().split("\\.");
        int[] parts = new int[texts.length];
        for (int i = 0; i < texts.length; i++) {
            parts[i] = Integer.parseInt(texts[i]);
        }
        return new Version(parts);
    }

    @Override
    public int compareTo(IVersion other) {
        int[] otherParts = ((Version) other).parts;
        for (int i = 0; i < Math.max(parts.length, otherParts.length); i++) {
            int a = i < parts.length ? parts[i] : 0;
            int b = i < otherParts.length ? otherParts[i] : 0;
            if (a != b) {
                return Integer.compare(a, b);
            }
        }
        return 0;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Version && compareTo((Version) other) == 0;
    }

    @Override
    public int hashCode() {
        int end = parts.length;
        while (end > 0 && parts[end - 1] == 0) {
            end--;
        }
        return Arrays.hashCode(Arrays.copyOf(parts, end));
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        for (int part : parts) {
            text.append(text.length() == 0 ? "" : ".").append(part);
        }
        return text.toString();
    }
}
