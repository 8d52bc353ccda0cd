package com.melrinix.apm.it.apps;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;

/** Embedded Tomcat 9 with a redirecting servlet; requests it once, prints the answer, exits. */
public class TomcatApp {

    public static void main(String[] args) throws Exception {
        Tomcat tomcat = new Tomcat();
        File dir = Files.createTempDirectory("tomcat").toFile();
        tomcat.setBaseDir(dir.getPath());
        tomcat.setHostname("127.0.0.1");
        tomcat.setPort(0);
        tomcat.getConnector().setProperty("address", "127.0.0.1");
        Context context = tomcat.addContext("", dir.getPath());
        Tomcat.addServlet(context, "go", new Go());
        context.addServletMappingDecoded("/go", "go");
        tomcat.start();
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/go?to=there").openConnection();
        c.setInstanceFollowRedirects(false);
        System.out.println("go " + c.getResponseCode() + " " + c.getHeaderField("Location"));
        Thread.sleep(500);
        tomcat.stop();
        System.exit(0);
    }

    public static class Go extends HttpServlet {
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            resp.sendRedirect("/there");
        }
    }
}
