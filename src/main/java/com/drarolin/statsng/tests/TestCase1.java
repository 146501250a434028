/*
 * Supplies TestNG tests that mix failures, passes and a skip caused by a dependency, with a random
 * pause before each assertion so that run times differ from one execution to the next.
 */
package com.drarolin.statsng.tests;

import org.testng.Assert;
import org.testng.annotations.Test;

/**
 * Expected statuses of the tests in this test case:
 * 1 - fail
 * 2 - pass
 * 3 - pass
 * 4 - fail
 * 5 - skip (dependsOnMethods method4)
 */

public class TestCase1 {

    @Test
    public void method1() {
        waitSomeTime();
        Assert.assertTrue(false, "Error");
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

    @Test
    public void method4() {
        waitSomeTime();
        Assert.assertTrue(false);
    }

    /**
     * TestNG does not run this method and marks it skipped, because method4, which it depends on,
     * always fails.
     */
    @Test(dependsOnMethods = {"method4"})
    public void method5() {
        waitSomeTime();
        Assert.assertTrue(true);
    }

    private void waitSomeTime() {
        try {
            // Math.random() gives a value in [0,1), so the pause is 0 to 1000 milliseconds after
            // rounding.
            Thread.sleep(Math.round(Math.random() * 1000));
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
