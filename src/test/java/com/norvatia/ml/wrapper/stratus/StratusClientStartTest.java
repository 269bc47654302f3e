/*
 * Points the accounts domain at a socket that accepts connections but never answers, and checks
 * that StratusClient still finishes loading, holding no token ("Bearer null").
 */
package com.norvatia.ml.wrapper.stratus;

import static org.junit.Assert.assertEquals;

import java.net.ServerSocket;

import org.junit.Test;

public class StratusClientStartTest {

    @Test(timeout = 60000)
    public void startGoesOnWhenTheTokenServerNeverAnswers() throws Exception {
        try (ServerSocket silent = new ServerSocket(0)) {
            System.setProperty(StratusClient.ACCOUNTS_DOMAIN, "localhost:" + silent.getLocalPort());
            assertEquals("Bearer null", StratusClient.oauth.getAccessToken());
        }
    }
}
