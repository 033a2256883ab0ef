/*
 * Checks that IpValidator matches IPv4 address strings against a comma-separated list of patterns.
 * Each pattern is made of exact octets, a * wildcard, or a bracketed low-high range. Each test
 * builds a new validator from a pattern string, then asserts the result of isValidIp for sample
 * addresses, which is true when any listed pattern matches. Malformed patterns are expected to let
 * the constructor return normally while matching none of the tested addresses.
 */
package com.huawei.hadoop.hbase.util;

import junit.framework.TestCase;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TestIpValidator extends TestCase {

	/**
	 * Reassigned in every test and in each step of testInvalidPatterns, so no state carries
	 * between patterns.
	 */
	IpValidator ipValidator;
	public static final Log LOG = LogFactory.getLog(TestIpValidator.class);
	
	public void testCommaSeparatedExpressions1() throws Exception {
	    ipValidator = new IpValidator("10.18.91.1,10.18.91.2", LOG);
	    assertTrue("", ipValidator.isValidIp("10.18.91.1"));
	    assertTrue("", ipValidator.isValidIp("10.18.91.2"));
	    assertFalse("", ipValidator.isValidIp("10.18.91.3"));
	}
	
	public void testCommaSeparatedExpressionsWithTrailingSpaces() throws Exception {
	    ipValidator = new IpValidator("10.18.91.1 , 10.18.91.2,10.19.91.2    ,   10.18.90.2", LOG);
	    assertTrue("", ipValidator.isValidIp("10.18.91.1"));
	    assertTrue("", ipValidator.isValidIp("10.18.91.2"));
	    assertTrue("", ipValidator.isValidIp("10.19.91.2"));
	    assertTrue("", ipValidator.isValidIp("10.18.90.2"));
	}
	
	public void testWildCard1() throws Exception {
	    ipValidator = new IpValidator("10.18.91.*", LOG);
	    assertTrue("", ipValidator.isValidIp("10.18.91.1"));
	    assertTrue("", ipValidator.isValidIp("10.18.91.2"));
	    assertTrue("", ipValidator.isValidIp("10.18.91.100"));
	    assertFalse("", ipValidator.isValidIp("10.18.90.100"));
	}
	
	public void testWildCard2() throws Exception {
	    ipValidator = new IpValidator("10.18.*.*", LOG);
	    assertTrue("", ipValidator.isValidIp("10.18.91.1"));
	    assertTrue("", ipValidator.isValidIp("10.18.91.2"));
	    assertTrue("", ipValidator.isValidIp("10.18.91.100"));
	    assertTrue("", ipValidator.isValidIp("10.18.90.100"));
	    assertTrue("", ipValidator.isValidIp("10.18.1.1"));
	    assertFalse("", ipValidator.isValidIp("10.19.1.1"));
	}
	
	public void testWildCard3() throws Exception {
	   // A trailing * with fewer than four octets covers all the remaining octets, so 10.18.*
	   // behaves like 10.18.*.*.
	   ipValidator = new IpValidator("10.18.*", LOG);
	   assertTrue("", ipValidator.isValidIp("10.18.91.1"));
	   assertTrue("", ipValidator.isValidIp("10.18.91.2"));
	   assertTrue("", ipValidator.isValidIp("10.18.91.100"));
	   assertTrue("", ipValidator.isValidIp("10.18.90.100"));
	   assertTrue("", ipValidator.isValidIp("10.18.1.1"));
	   assertFalse("", ipValidator.isValidIp("10.19.1.1"));
	}
	
	public void testWildCard4() throws Exception {
	   ipValidator = new IpValidator("*", LOG);
	   assertTrue("", ipValidator.isValidIp("10.18.91.1"));
	   assertTrue("", ipValidator.isValidIp("10.18.91.2"));
	   assertTrue("", ipValidator.isValidIp("10.18.91.100"));
	   assertTrue("", ipValidator.isValidIp("10.18.90.100"));
	   assertTrue("", ipValidator.isValidIp("10.1.1.1"));
	   assertTrue("", ipValidator.isValidIp("2.19.1.1"));
	}
	
	public void testRangeExpression() throws Exception {
	   // The range is inclusive at both ends: 1 and 2 fall inside [1-10], while 11 falls outside
	   // it.
	   ipValidator = new IpValidator("10.18.91.[1-10]", LOG);
	   assertTrue("", ipValidator.isValidIp("10.18.91.1"));
	   assertTrue("", ipValidator.isValidIp("10.18.91.2"));
	   assertFalse("", ipValidator.isValidIp("10.18.91.11"));
	   assertFalse("", ipValidator.isValidIp("10.18.90.11"));
	}
	
	public void testMixedExpressions() throws Exception {
	   ipValidator = new IpValidator("10.18.91.[1-10] , 10.18.90.*", LOG);
	   assertTrue("", ipValidator.isValidIp("10.18.91.1"));
	   assertTrue("", ipValidator.isValidIp("10.18.91.2"));
	   assertFalse("", ipValidator.isValidIp("10.18.91.11"));
	   assertTrue("", ipValidator.isValidIp("10.18.90.11"));
	}
	
	public void testInvalidPatterns() throws Exception {
	    // A range missing its closing bracket is expected to match nothing, even for addresses
	    // inside 1-5.
	    ipValidator = new IpValidator("10.18.91.[1-5", LOG);
	    assertFalse("", ipValidator.isValidIp("10.18.91.2"));
	    assertFalse("", ipValidator.isValidIp("10.18.91.1"));

	    ipValidator = new IpValidator("10.18.91.[1-10", LOG);
	    assertFalse("", ipValidator.isValidIp("10.18.91.2"));
	    assertFalse("", ipValidator.isValidIp("10.18.91.1"));
	    
	    // Here the range takes the place of a middle octet with no fourth octet after it, and the
	    // test expects no match.
	    ipValidator = new IpValidator("10.18.[1-10]", LOG);
	    assertFalse("", ipValidator.isValidIp("10.18.91.1"));
		
	    ipValidator = new IpValidator("[1-10]", LOG);
	    assertFalse("", ipValidator.isValidIp("10.18.91.1"));
		
	    // A non-numeric octet makes the whole pattern match nothing.
	    ipValidator = new IpValidator("10.18.abc.*", LOG);
	    assertFalse("", ipValidator.isValidIp("10.18.91.1"));

	    ipValidator = new IpValidator("10.99.[23", LOG);
	    assertFalse("", ipValidator.isValidIp("10.18.91.1"));

	    ipValidator = new IpValidator("10.99.[23.", LOG);
	    assertFalse("", ipValidator.isValidIp("10.18.91.1"));

	    ipValidator = new IpValidator("10.99.[.", LOG);
	    assertFalse("", ipValidator.isValidIp("10.18.91.1"));

	    ipValidator = new IpValidator("10.18.91.[]", LOG);
	    assertFalse("", ipValidator.isValidIp("10.18.91.1"));

	    // A bracket holding a single value with no dash is treated as invalid, not as the exact
	    // octet 1.
	    ipValidator = new IpValidator("10.18.91.[1]", LOG);
	    assertFalse("", ipValidator.isValidIp("10.18.91.1"));
	}
	
	public void testCommaSeparatedExpressions() throws Exception {
	    ipValidator = new IpValidator("10.18.98.[1-10],10.18.91.*,10.18.92.3,10.18.90.*,10.18.93.*,10.19.123.*,10.20.*",
	    LOG);
	    assertTrue("", ipValidator.isValidIp("10.18.90.1"));
	    assertTrue("", ipValidator.isValidIp("10.18.91.2"));
	    assertTrue("", ipValidator.isValidIp("10.18.92.3"));
	    assertTrue("", ipValidator.isValidIp("10.18.93.2"));
	    assertTrue("", ipValidator.isValidIp("10.19.123.8"));
	    assertTrue("", ipValidator.isValidIp("10.18.91.8"));
	    assertTrue("", ipValidator.isValidIp("10.18.98.8"));
	    assertTrue("", ipValidator.isValidIp("10.20.93.255"));
	    assertTrue("", ipValidator.isValidIp("10.18.93.255"));
	}
	
	public void testDotExpression() throws Exception {
	    ipValidator = new IpValidator("10.18.1.*,10.18.92.3,10.18.9.*,10.18.3.*,10.19.123.*,10.2.*.*,10.3.*", LOG);
	    assertTrue("", ipValidator.isValidIp("10.18.1.10"));
	    assertFalse("", ipValidator.isValidIp("10.18.12.10"));
	    assertTrue("", ipValidator.isValidIp("10.18.9.2"));
	    assertTrue("", ipValidator.isValidIp("10.2.92.3"));
	    assertFalse("", ipValidator.isValidIp("10.23.92.3"));
	    assertFalse("", ipValidator.isValidIp("10.234.92.3"));
	    assertTrue("", ipValidator.isValidIp("10.18.1.2"));
	    assertTrue("", ipValidator.isValidIp("10.19.123.8"));
	    assertTrue("", ipValidator.isValidIp("10.3.92.3"));
	    assertFalse("", ipValidator.isValidIp("10.32.92.3"));
	}
	
	public void testWildCard6() throws Exception {
	    ipValidator = new IpValidator("10.*.18.*,*.23.*.45", LOG);
	    assertTrue("", ipValidator.isValidIp("10.18.18.144"));
	    assertFalse("", ipValidator.isValidIp("10.18.183.22"));
	    assertFalse("", ipValidator.isValidIp("10.18.23.18"));
	    assertTrue("", ipValidator.isValidIp("10.23.18.45"));
	    assertFalse("", ipValidator.isValidIp("10.18.183.145"));
	}
	
}
