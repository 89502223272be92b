/*
 * A print stream that forwards everything to a wrapped stream with autoflush. It also keeps the
 * most recent printed values in a bounded queue, which another thread can drain one entry at a
 * time through consume.
 */
package com.lanladex.loader2.starter;

import java.io.PrintStream;
import java.util.LinkedList;

public class StatusMessage extends PrintStream {

   private LinkedList<String> msgs;
   private int maxLen;

   public StatusMessage(PrintStream wrapped, int maxLen) {
      super(wrapped, true);
      this.maxLen = maxLen;
      msgs = new LinkedList<String>();
   }

   /**
    * Keeps at most maxLen entries by dropping the oldest; with maxLen 2, printing "a", "b", "c"
    * leaves "b" and "c", and maxLen 0 keeps nothing.
    */
   private synchronized void add(String string) {
      msgs.add(string);
      if (msgs.size() > maxLen) {
         msgs.removeFirst();
      }
   }

   /**
    * Returns entries oldest first, or null when the queue is empty.
    */
   public synchronized String consume() {
      if (msgs.isEmpty()) {
         return null;
      } else {
         return msgs.removeFirst();
      }
   }

   public void print(boolean b) {
      super.print(b);
      add("" + b);
      super.flush();
   }

   public void print(char b) {
      super.print(b);
      add("" + b);
      super.flush();
   }

   public void print(char[] b) {
      super.print(b);
      add(new String(b));
      super.flush();
   }

   public void print(double b) {
      super.print(b);
      add("" + b);
      super.flush();
   }

   public void print(float b) {
      super.print(b);
      add("" + b);
      super.flush();
   }

   public void print(int b) {
      super.print(b);
      add("" + b);
      super.flush();
   }

   public void print(long b) {
      super.print(b);
      add("" + b);
      super.flush();
   }

   public void print(Object b) {
      super.print(b);
      add("" + b);
      super.flush();
   }

   /**
    * Only these print overloads record values; output that reaches the stream through write is not
    * queued.
    */
   public void print(String b) {
      super.print(b);
      add("" + b);
      super.flush();
   }

}
