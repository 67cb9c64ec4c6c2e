/*
 * Stand-in for the platform's kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge, written from
 * its callers: a text with its resource key, translated when it is read.
 */
package kd.bos.dataentity.resource.promptenum;

import kd.bos.dataentity.resource.ResManager;

public class MultiLangEnumBridge {

    private final String text;

    private final String key;

    private final String systemType;

    public MultiLangEnumBridge(String text, String key, String systemType) {
        this.text = text;
        this.key = key;
        this.systemType = systemType;
    }

    public String loadKDString() {
        return ResManager.loadKDString(text, key, systemType);
    }
}
