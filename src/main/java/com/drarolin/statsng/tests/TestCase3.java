/*
 * Supplies two TestNG tests that always pass, each after a random pause of 0 to 1000 milliseconds.
 */
package com.drarolin.statsng.tests;

import org.testng.Assert;
import org.testng.annotations.Test;

/**
 * Expected statuses of the tests in this test case:
 * 1 - pass
 * 2 - pass
 */

public class TestCase3 {

    @Test
    public void method1() {
        waitSomeTime();
        Assert.assertTrue(true);
    }

    @Test
    public void method2() {
        waitSomeTime();
        Assert.assertEquals(true, true);
    }

    private void waitSomeTime() {
        // An interrupted sleep is only printed, so the test still reaches its assertion and
        // passes.
        try {
            Thread.sleep(Math.round(Math.random() * 1000));
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
