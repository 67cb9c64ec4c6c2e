/*
 * Stand-in for the platform's kd.bos.log.api.OpLogAppInfo, written from its callers: an operation
 * log entry whose name and description may come from multi-language texts, with a search keyword.
 */
package kd.bos.log.api;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public class OpLogAppInfo extends AppLogInfo {

    private String keyWord;

    /**
     * @param opKey the operation's key (the log keeps the shown name)
     * @param showName the name shown for it
     */
    public void setOpName(String opKey, String showName) {
        setOpName(showName);
    }

    public void setOpName(String opKey, MultiLangEnumBridge opName) {
        setOpName(opKey, opName.loadKDString());
    }

    /**
     * @param args the values put into the description's %1$s, %2$s, …
     */
    public void setOpDesc(MultiLangEnumBridge opDesc, String... args) {
        String text = opDesc.loadKDString();
        setOpDescription(null == args || args.length == 0 ? text : String.format(text, (Object[]) args));
    }

    public String getKeyWord() {
        return keyWord;
    }

    public void setKeyWord(String keyWord) {
        this.keyWord = keyWord;
    }
}
