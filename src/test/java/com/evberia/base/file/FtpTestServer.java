package com.evberia.base.file;

import java.io.File;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.Properties;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/** Apache FtpServer in-process on a free port of 127.0.0.1, with FileProcessing's properties pointing at it. */
public class FtpTestServer {

    /**
     * Filled at the end of the constructor, after the server has started.
     */
    public final Properties props = new Properties();

    private final FtpServer server;

    public FtpTestServer(File dir) throws Exception {
        int port;
        // Port 0 lets the system pick a free port; the socket is closed before the listener is
        // created so that FtpServer can bind the same port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        FtpServerFactory serverFactory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(port);
        serverFactory.addListener("default", listener.createListener());
        // The user manager reads and saves users in dir/users.properties, which is created empty
        // first so it exists.
        PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
        File usersFile = new File(dir, "users.properties");
        usersFile.createNewFile();
        users.setFile(usersFile);
        serverFactory.setUserManager(users.createUserManager());
        BaseUser user = new BaseUser();
        user.setName("tester");
        user.setPassword("secret");
        File home = new File(dir, "ftp-home");
        home.mkdirs();
        user.setHomeDirectory(home.getAbsolutePath());
        // WritePermission lets the user store and delete files; the upload, merge and delete calls
        // need it.
        user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
        // Saving through the manager adds tester to users.properties, so the server can
        // authenticate FileProcessing's login.
        serverFactory.getUserManager().save(user);
        server = serverFactory.createServer();
        server.start();

        props.putAll(fileProps(port));
    }

    /** FileProcessing's FTP properties for a server on 127.0.0.1:port */
    public static Properties fileProps(int port) {
        Properties props = new Properties();
        props.setProperty("FILE_HOST", "127.0.0.1");
        props.setProperty("FILE_USER", "tester");
        props.setProperty("FILE_PWD", "secret");
        props.setProperty("FILE_PORT", String.valueOf(port));
        props.setProperty("TIME_OUT", "10000");
        props.setProperty("FILE_UPLOAD_PATH", "/upload/card/");
        props.setProperty("ESB_FTP_UPLOAD", "/esb/");
        props.setProperty("ESB_FTP_DOWLOAD", "/esb/");
        return props;
    }

    public void stop() {
        server.stop();
    }
}
