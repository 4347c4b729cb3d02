/*
 * Starts the lock exercise over GET at a fixed path. Each request calls start on the injected
 * DalverixLockerTest and blocks until start returns, around two minutes since each job runs for
 * 120 s. The response body is left empty.
 */
package com.dalverix.aem.connector.context.impl.connection.config;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.servlet.ServletException;

import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.SlingSafeMethodsServlet;

@SlingServlet(paths = "/services/dalverix/context/locker/test")
public class TestLockerServlet extends SlingSafeMethodsServlet {
    @Reference
    private DalverixLockerTest lockerTest;

    @Override
    protected void doGet(@Nonnull SlingHttpServletRequest request, @Nonnull SlingHttpServletResponse response) throws ServletException, IOException {
        lockerTest.start();
    }

    protected void bindLockerTest(DalverixLockerTest lockerTest) {
        this.lockerTest = lockerTest;
    }

    /**
     * Clears the reference only if it still points to the instance being unbound.
     */
    protected void unbindLockerTest(DalverixLockerTest test) {
        if (lockerTest == test) {
            lockerTest = null;
        }
    }
}
