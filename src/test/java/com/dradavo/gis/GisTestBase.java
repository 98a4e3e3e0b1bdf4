package com.dradavo.gis;

import com.dradavo.core.Config;
import com.sun.net.httpserver.HttpServer;

import java.net.BindException;

import javax.sql.DataSource;

import mapserver.MapServerStub;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * The application context as the web app builds it, over an in-memory database, with the
 * map-server stand-in running.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:applicationContext.xml")
public abstract class GisTestBase {

    /**
     * Static, so the server is started once per JVM and shared by every test class. Nothing here
     * stops it.
     */
    private static HttpServer mapServer;

    protected JdbcTemplate jdbc;

    @Autowired
    public void setDataSource(DataSource dataSource) {
        jdbc = new JdbcTemplate(dataSource);
    }

    /**
     * This runs before each subclass. The null check keeps a second start from happening once the
     * server is up.
     */
    @BeforeClass
    public static void startMapServer() throws Exception {
        if (mapServer == null) {
            try {
                // If the port is taken, BindException is caught and mapServer stays null. Each
                // later class then tries again and reuses whatever is listening on that port.
                mapServer = MapServerStub.start(Integer.parseInt(Config.get("stub.mapserver.port")),
                        Config.get("stub.mapserver.data"), Config.get("stub.shape.dir"));
            } catch (BindException started) {
                // the stand-in started from the README is already serving
            }
        }
    }

    /** a request being served, as the servlet container makes it known */
    protected MockHttpServletRequest serveRequest() {
        MockHttpServletRequest request = new MockHttpServletRequest();
        // This binds the request to the current thread, so code that reads RequestContextHolder
        // sees it as the request being served.
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
        return request;
    }

    @After
    public void endRequest() {
        // This unbinds the request after every test, so a request bound by one test is never seen
        // by the next test on the same thread.
        RequestContextHolder.resetRequestAttributes();
    }
}
