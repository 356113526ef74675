/*
 * Supplies configuration content as a JSON string from a config source.
 */
package com.amazon.readynowcore;

public interface PolicyInterface {
    String loadJsonFromConfig();
}
