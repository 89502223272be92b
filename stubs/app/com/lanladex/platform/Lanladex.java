/*
 * Stand-in for the Lanladex application that the update server delivers (the loader's default start
 * class), which cannot be had. stubs/serve.sh publishes it with Lanladex.txt as version 1 of the
 * compilations Linux and NAS; it is never on the loader's class path.
 */
package com.lanladex.platform;

import com.lanladex.api.ApiMessage;
import com.lanladex.api.CommandExecutionException;
import com.lanladex.api.ICommandHandler;
import com.lanladex.loader2.service.AlreadyUptoDateException;
import com.lanladex.loader2.service.IApplication;
import com.lanladex.loader2.service.IApplicationInfo;
import com.lanladex.loader2.service.IUpdater;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

public class Lanladex implements IApplication, ICommandHandler {

    private IApplicationInfo info;
    private final CountDownLatch exit = new CountDownLatch(1);

    public void launch(IApplicationInfo info, String[] args) {
        this.info = info;
        System.out.println("Sample application: compilation " + info.getCompilationName() + ", version " + info.getVersion());
        try {
            URL text = new URL("lanladex:com/lanladex/platform/Lanladex.txt");
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(text.openStream(), StandardCharsets.UTF_8))) {
                System.out.println(reader.readLine());
            }
            exit.await();
            info.stopInstanceSocket();
        } catch (IOException | InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The command is what is left of the loader's arguments without its settings (-key value).
     */
    public String execute(String[] args) {
        try {
            return answer(args);
        } catch (Exception e) {
            return "failed: " + e;
        }
    }

    public ApiMessage handle(ApiMessage command) throws CommandExecutionException {
        try {
            return new ApiMessage(new String[] { answer(command.getArgs()) });
        } catch (Exception e) {
            throw new CommandExecutionException(e.toString());
        }
    }

    private String answer(String[] args) throws Exception {
        StringBuilder command = new StringBuilder();
        for (int i = 0; i < args.length; i++) {
            if (args[i].startsWith("-")) {
                i++;
            } else {
                command.append(command.length() == 0 ? "" : " ").append(args[i]);
            }
        }
        switch (command.toString()) {
            case "version":
                return "version " + info.getVersion();
            case "remote":
                return "remote version " + info.getRemoteVersionStamp();
            case "update":
                return update();
            case "exit":
                exit.countDown();
                return "exiting";
            default:
                return command.toString();
        }
    }

    private String update() throws Exception {
        IUpdater updater;
        try {
            updater = info.checkUpdate();
        } catch (AlreadyUptoDateException e) {
            return "up to date, version " + info.getVersion();
        }
        if (updater == null) {
            return "no updates with -noupdate";
        }
        CountDownLatch finished = new CountDownLatch(1);
        updater.setFinishedListener(problem -> finished.countDown());
        finished.await();
        if (updater.getProblem() != null) {
            throw new Exception(updater.getProblem());
        }
        return "updated to version " + updater.getVersion() + ", " + updater.countReceivedItems() + " items received";
    }
}
