/*
 * Builds a plain-text crash report: a title, an explanation chosen by the constructor, an
 * environment header and the full stack trace chain. The report can then go to the console, to a
 * text file, or to a Swing window.
 */
package com.lanladex.loader2.starter;

import com.lanladex.loader2.copied.rmi.CouldNotConnectException;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Calendar;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class ErrorHandler {

   private String title;
   private String message;

   public ErrorHandler(IOException e) {
      // Reuses the generic message, then replaces only the title.
      this((Throwable) e);
      title = "Connection Problem";
   }

   public ErrorHandler(Configuration config, CouldNotConnectException e) {
      title = "No connection";
      message = "Could not connect: " + e.toString()
            + ".\r\nPlease make sure you are connected to the internet and try again.\r\n\r\nDetails:\r\n";
      message += createHeader();
      message += stringifyException(e);
   }

   public ErrorHandler(Throwable e) {
      title = "Unexpected error";
      message = "Lanladex closed because of an unexpected error.\r\n"
            + "If you want us to know about this problem, please send this text to bug_high_prio@vendor.example,\r\n"
            + "or discuss it on http://forum.vendor.example .\r\n\r\n";
      message += createHeader();
      message += stringifyException(e);
   }

   public String stringifyException(Throwable e) {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      PrintStream stream = new PrintStream(baos);
      e.printStackTrace(stream);
      // Prints each cause after a dashed separator. The loop stops at a null cause, or at a cause
      // that is the exception itself, so it cannot loop forever.
      while (e != e.getCause() && e.getCause() != null) {
         stream.println("\n--------------------------------------------\n");
         e = e.getCause();
         e.printStackTrace(stream);
      }
      stream.flush();
      // Decodes with the platform default charset, the same charset the PrintStream used to
      // encode.
      return new String(baos.toByteArray());
   }

   public String createHeader() {
      String date = "Date:\t" + Calendar.getInstance().getTime();
      String os = "OS:\t" + System.getProperty("os.name") + "\t" + System.getProperty("java.version") + "\t"
            + System.getProperty("java.vendor");
      Runtime rt = Runtime.getRuntime();
      // All three figures are raw byte counts from Runtime.
      String mem = "Memory:\t" + rt.maxMemory() + " max\t" + rt.freeMemory() + " free\t" + rt.totalMemory() + " total";
      String localHost = "Local Host:\t";
      try {
         localHost += InetAddress.getLocalHost();
      } catch (UnknownHostException e) {
         // An unresolvable host name puts the exception message into the header, so the header is
         // still built.
         localHost += e.getMessage();
      }
      String version = "Loader version: 2 (July 18, 2008)";
      return date + "\r\n" + os + "\r\n" + mem + "\r\n" + localHost + "\r\n" + version + "\r\n\r\n";
   }

   public void print() {
      System.out.println(title);
      System.out.println(message);
   }

   public void writeFile() {
      // Prefers a Desktop folder under the user's home, falls back to the home folder itself, and
      // then to a relative file in the working directory.
      File home = new File(System.getProperty("user.home"), "Desktop");
      if (!home.exists()) {
         home = home.getParentFile();
      }

      File file;
      if (home.exists()) {
         file = new File(home, "LanladexError.txt");
      } else {
         file = new File("LanladexError.txt");
      }
      try {
         FileOutputStream fos = new FileOutputStream(file);
         try {
            PrintStream ps = new PrintStream(fos);
            ps.println(title);
            ps.println(message);
         } finally {
            fos.close();
         }
         System.out.println("Wrote error report to " + file.getAbsolutePath());
      } catch (IOException e) {
         // Only failures to open or close the file land here, because PrintStream does not throw
         // on write errors.
         System.out.println("Could not write error report to " + file.getAbsolutePath());
      }
   }

   public void show() {
      try {
         // A headless environment shows nothing, and runtime exceptions raised while building the
         // window are swallowed so that reporting never throws.
         if (!GraphicsEnvironment.isHeadless()) {
            final JFrame frame = new JFrame(title);
            frame.setLayout(new GridBagLayout());
            JTextArea text = new JTextArea(message);
            text.setEditable(false);
            frame.getContentPane().setBackground(text.getBackground());
            JButton button = new JButton("Ok");
            button.addActionListener(new ActionListener() {

               public void actionPerformed(ActionEvent e) {
                  frame.dispose();
               }
            });
            frame.setForeground(text.getBackground());
            GridBagConstraints c = new GridBagConstraints();
            c.fill = GridBagConstraints.BOTH;
            c.weightx = 1;
            c.weighty = 1;
            c.insets = new Insets(5, 5, 5, 5);
            frame.add(new JScrollPane(text), c);
            c.fill = GridBagConstraints.NONE;
            c.gridy = 1;
            c.anchor = GridBagConstraints.EAST;
            c.weighty = 0;
            frame.add(button, c);
            Toolkit tk = Toolkit.getDefaultToolkit();
            Dimension screenSize = tk.getScreenSize();
            // Places the window in the middle ninth of the screen; for example, a 1920x1080 screen
            // gives position (640,360) and size 640x360.
            frame.setBounds(screenSize.width / 3, screenSize.height / 3, screenSize.width / 3, screenSize.height / 3);
            // Closing the window ends the JVM, whereas the Ok button only disposes the frame.
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.setVisible(true);
         }
      } catch (RuntimeException e) {
         // ignore
      }
   }
}
