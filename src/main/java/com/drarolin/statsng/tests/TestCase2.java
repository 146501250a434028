/*
 * Supplies one TestNG test that is skipped and two that pass, each after a random pause of up to
 * one second.
 */
package com.drarolin.statsng.tests;

import org.testng.Assert;
import org.testng.SkipException;
import org.testng.annotations.Test;

/**
 * Expected statuses of the tests in this test case:
 * 1 - skip
 * 2 - pass
 * 3 - pass
 */

public class TestCase2 {

    @Test
    public void method1() {
        waitSomeTime();
        // Throwing SkipException makes TestNG record the test as skipped rather than failed.
        throw new SkipException("Skipped");
    }

    @Test
    public void method2() {
        waitSomeTime();
        Assert.assertTrue(true);
    }

    @Test
    public void method3() {
        waitSomeTime();
        Assert.assertEquals(true, true);
    }

    private void waitSomeTime() {
        // An interrupt only prints the stack trace, and the test then goes on to its outcome.
        try {
            Thread.sleep(Math.round(Math.random() * 1000));
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
