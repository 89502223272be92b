/*
 * Request for the item data the loader serves. It has no fields of its own, so the wire form is
 * only the type byte. When run on the receiving side, it passes itself to the server as the
 * callback, and the returnGetClasses call builds the GetClassesPong that run returns.
 */
package com.lanladex.loader2.copied.client.messages;

import com.lanladex.loader2.copied.client.ILoader2Server;
import com.lanladex.loader2.loader.data.ItemData;

import java.nio.ByteBuffer;

public class GetClassesPing extends Loader2Ping implements ILoader2Server.IGetClassesDispatcher {
    private GetClassesPong pong; 

    public GetClassesPing() {
    }

    @Override
    public Pong run(Object realServer) {
        ((ILoader2Server)realServer).getClasses(this);
        // This stays null unless the server called returnGetClasses synchronously inside
        // getClasses.
        return pong;
    }

    @Override
    public byte getType() {
        return ILoader2MessageTypes.GETCLASSESPING;
    }

    @Override
    public void returnGetClasses(ItemData itemData) {
        this.pong = new GetClassesPong(itemData);
    }

    public GetClassesPing(ByteBuffer marshallData) {
        super(marshallData);

        assert marshallData != null;

    }

    public void toBytes(ByteBuffer marshallData) {
        super.toBytes(marshallData);
        assert marshallData != null;

    }

    public String toString() {
        return super.toString();
    }

}
