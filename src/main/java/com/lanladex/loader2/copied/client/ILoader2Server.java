/*
 * Declares the loader service as asynchronous calls. Each request method takes a callback
 * dispatcher instead of returning a value, and the matching nested interface receives the result
 * through its single return method. The network client implements the request side. Each ping
 * message implements one dispatcher, so a ping can be the object a server answers into.
 */
package com.lanladex.loader2.copied.client;

import com.lanladex.loader2.copied.rmi.IDispatcher;
import com.lanladex.loader2.loader.data.ItemData;

public interface ILoader2Server {
    public interface IGetClassesDispatcher extends IDispatcher {
        public void returnGetClasses(ItemData itemData);
    }

    public interface IInitDispatcher extends IDispatcher {
        public void returnInit(int currentVersion, int totItems, String[] names);
    }

    public interface IGetVersionDispatcher extends IDispatcher {
        public void returnGetVersion(int version);
    }

    public interface IFinishDispatcher extends IDispatcher {
        public void returnFinish();
    }

    public interface IJumpToDispatcher extends IDispatcher {
        public void returnJumpTo();
    }

    public void getClasses(IGetClassesDispatcher dispatcher);
    /**
     * The first argument receives returnInit once the answer arrives; the other arguments travel
     * unchanged inside the InitPing.
     */
    public void init(IInitDispatcher dispatcher, byte kind, int localVersion, int build, boolean getUpdate);
    public void getVersion(IGetVersionDispatcher dispatcher, byte kind);
    public void finish(IFinishDispatcher dispatcher);
    public void jumpTo(IJumpToDispatcher dispatcher, String target);
}
