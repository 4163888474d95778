/*
 * Callback that ConfigurationUtils.walk calls for each indexed key it finds.
 */
package com.ixvovia.common.configuration;

public interface ConfigurationHandler {

    void handle(Configuration configItem, String configItemsKey, String configItemsValue);

}
