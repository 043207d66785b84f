/*
 * Only added modules are kept: the site id, API key, log level and screen-view switch are ignored,
 * unlike the real SDK; build() sets what instance() returns.
 */
package io.customer.sdk;

import android.app.Application;

import io.customer.sdk.util.CioLogLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Customer.io SDK (not served here): it keeps its modules and the identified
 * person in memory and sends nothing.
 */
public class CustomerIO {
    private static CustomerIO instance;
    public final List<Object> modules;
    public String identifier;
    public Map<String, String> attributes;

    private CustomerIO(Builder builder) {
        modules = builder.modules;
    }

    public static CustomerIO instance() {
        if (instance == null) {
            throw new IllegalStateException("CustomerIO is not initialized");
        }
        return instance;
    }

    public void identify(String identifier, Map<String, String> attributes) {
        this.identifier = identifier;
        this.attributes = attributes;
    }

    public void clearIdentify() {
        identifier = null;
        attributes = null;
    }

    public static class Builder {
        private final List<Object> modules = new ArrayList<>();

        public Builder(String siteId, String apiKey, Application application) {
        }

        public Builder autoTrackScreenViews(Boolean track) {
            return this;
        }

        public Builder addCustomerIOModule(Object module) {
            modules.add(module);
            return this;
        }

        public Builder setLogLevel(CioLogLevel level) {
            return this;
        }

        public CustomerIO build() {
            instance = new CustomerIO(this);
            return instance;
        }
    }
}
