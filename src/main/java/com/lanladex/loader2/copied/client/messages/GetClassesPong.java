/*
 * Reply carrying the optional ItemData for a GetClassesPing. It is built from the server's
 * callback on one side and decoded from bytes on the other. letDispatch then passes the data,
 * possibly null, to the waiting getClasses dispatcher. Marshalling writes a presence flag ahead of
 * the data, so a null ItemData survives the round trip.
 */
package com.lanladex.loader2.copied.client.messages;

import com.lanladex.loader2.copied.client.ILoader2Server;
import com.lanladex.loader2.loader.data.ItemData;

import java.nio.ByteBuffer;

public class GetClassesPong extends Pong {
    private ItemData itemData;

    public GetClassesPong(ItemData itemData) {
        this.itemData = itemData;
    }

    public void letDispatch(Object intf) {
        ILoader2Server.IGetClassesDispatcher dispatcher = (ILoader2Server.IGetClassesDispatcher)intf;
        dispatcher.returnGetClasses(itemData);
    }
    public void doHandover(Ping elem) {
    }

    public byte getType() {
        return ILoader2MessageTypes.GETCLASSESPONG;
    }


    public GetClassesPong(ByteBuffer marshallData) {
        super(marshallData);

        assert marshallData != null;

        // After the type byte comes one flag byte: 0 means null, and any other value means the
        // ItemData encoding follows.
        if (marshallData.get() == 0) {
             this.itemData = null;
         } else {
             this.itemData = ItemData.createFromData(marshallData);
         }
    }

    public void toBytes(ByteBuffer marshallData) {
        super.toBytes(marshallData);
        assert marshallData != null;

        // The writer uses exactly 0 or 1, which the reader above accepts. The field order here
        // must stay in step with that constructor.
        if (this.itemData == null) {
             marshallData.put((byte) 0);
        }
        else {
             marshallData.put((byte) 1);
             this.itemData.toBytes(marshallData);
        }

    }

    public String toString() {
        String s = super.toString();
        s = s + "\t\titemData: " + this.itemData + "\n";
        return s;
    }

}
