package com.ralronia.aegis.core.metadata;

/**
 * How often one SDK method was called: api is the class name, function the method name.
 */
public class UsageRecord {
    public final String api;
    public final String function;
    public final int count;

    public UsageRecord(String api, String function, int count) {
        this.api = api;
        this.function = function;
        this.count = count;
    }

    public String getApi() {
        return api;
    }

    public String getFunction() {
        return function;
    }
}
