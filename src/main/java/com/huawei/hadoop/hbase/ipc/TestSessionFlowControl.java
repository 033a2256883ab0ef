/*
 * Drives one SessionFlowControl instance through a fixed sequence of connectionRequest and
 * connectionFinished calls, checking which ones throw. The setup enables Kerberos authorization,
 * names the master and region server principals, and sets a global cap of 5 connections, 2 per
 * user, and 2 new connections per period of 10. Later cases depend on the counts left by earlier
 * ones, so the steps must run in this order inside the single test method. The two 12-second
 * sleeps make the test slow.
 */
package com.huawei.hadoop.hbase.ipc;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.security.AccessDeniedException;
import org.apache.hadoop.hbase.security.SecurityUtil;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class TestSessionFlowControl {
  /**
   * The same log is handed to SessionFlowControl and used for the test's own info and warning
   * lines.
   */
  private static final Log LOG = LogFactory.getLog(TestSessionFlowControl.class);

  private Configuration conf;
  /**
   * Created inside the test method rather than in setUp, so every case shares one controller and
   * its counts.
   */
  private SessionFlowControl connectionController = null;
  // Master configuration 
  private static final String MASTER_USER_NAME = "hbase/_HOST@HADOOP.COM";
  /**
   * Same user as the master principal but with a concrete host in place of _HOST; case 4 expects
   * it to be exempt as well, so exemption must not depend on the host part.
   */
  private static final String MASTER1_USER_NAME = "hbase/DUMMY-HOST1@HADOOP.COM";
  // RegionServer configuration 
  private static final String REGIONSERVER_USER_NAME = "hbase/_HOST@HADOOP.COM";
  private static final String REGIONSERVER1_USER_NAME = "hbase/DUMMY-HOST1@HADOOP.COM";

  /**
   * The three test principals have different users, so each has its own per-user count while
   * sharing the global limit.
   */
  private static final String TEST1_USER_NAME = "test1/DUMMY-HOST@HADOOP.COM";
  private static final String TEST2_USER_NAME = "test2/DUMMY-HOST@HADOOP.COM";
  private static final String TEST3_USER_NAME = "test3/OTHER-HOST@HADOOP.COM";
    
  @Before
  public void setUp() throws Exception {
    // DEBUG on the root logger makes the controller's log lines visible when a case fails.
    Logger.getRootLogger().setLevel(Level.DEBUG);
    conf = HBaseConfiguration.create();
    conf.setBoolean("hadoop.security.authorization", true);
    conf.set("hadoop.security.authentication", "kerberos");
    conf.setBoolean("hbase.security.authorization", true);
    conf.set("hbase.security.authentication", "kerberos");
    // Both system principals contain _HOST; the null, master and region server cases rely on the
    // controller recognising these users as exempt.
    conf.set("hbase.master.kerberos.principal", MASTER_USER_NAME);
    conf.set("hbase.regionserver.kerberos.principal", REGIONSERVER_USER_NAME);
    conf.setBoolean("hbase.sessioncontrol.enable", true);
   	// These limits drive the expected results: test1 gets 2 connections before the per-user cap
   	// refuses it, and test2 is then refused within the same period. After a wait, test2 gets 2,
   	// and test3's second request is the one the global cap is expected to refuse.
   	conf.setInt("hbase.sessioncontrol.maxconnections", 5);
	conf.setInt("hbase.sessioncontrol.maxconnectionsperuser", 2);
	conf.setInt("hbase.sessioncontrol.limitperiod",10);
	conf.setInt("hbase.sessioncontrol.maxconnectionsinperiod",2);
  }
  
  /**  {@link SessionFlowControl} #connectionRequest() Test case
  */
  @Test(timeout=300000)
  public void testConnectionControlMechanism() {
	// Always true given setUp; the else branch only guards against the setting being removed
	// there.
	if (conf.getBoolean("hbase.sessioncontrol.enable", false)) {
  		// init must run before the first connectionRequest.
  		connectionController = new SessionFlowControl(conf, LOG);
  		connectionController.init();
  	} else {
  		Assert.fail("Connection control should be enabled");
  	}
  	//Test Case 1
	String userName = null;
	for(int i =0;i<6;i++) {
		try {
			// A null user counts as a system call, so six requests, more than any limit, must all
			// pass.
			connectionController.connectionRequest(userName);
		}catch (Exception e) { Assert.fail("Null user is assumed system call. ConnectionControl should succeed.");}
	}
	for(int i =0;i<6;i++) {
		try {
			// Six matching finishes for the null user must not throw either.
			connectionController.connectionFinished(userName);
		}catch (Exception e) {Assert.fail("Null user is assumed system call. ConnectionControl should succeed.");}
	}
	//Test Case 2
	for(int i =0;i<6;i++) {
		try {
			// Six master requests exceed both the global and per-user caps, so every one passing
			// shows the master user is exempt.
			connectionController.connectionRequest(SecurityUtil.getUserFromPrincipal(MASTER_USER_NAME));
		}catch (Exception e) { Assert.fail("Master username is assumed system call. There should not be any limit on it.");}
	}
	//Test Case 3
	for(int i =0;i<6;i++) {
		try {
			connectionController.connectionRequest(SecurityUtil.getUserFromPrincipal(REGIONSERVER_USER_NAME));
		}catch (Exception e) { Assert.fail("RegionServer username is assumed system call. There should not be any limit on it.");}
	}
	//Test Case 4
	try {
		connectionController.connectionRequest(SecurityUtil.getUserFromPrincipal(MASTER1_USER_NAME));
	}catch (Exception e){Assert.fail("Master username is assumed system call. Connections should not be limited");}
	//Test Case 5
	try {
		connectionController.connectionRequest(SecurityUtil.getUserFromPrincipal(REGIONSERVER1_USER_NAME));
	}catch (Exception e){Assert.fail("RegionServer username is assumed system call. Connections should not be limited");}
   
	//Test Case 6
	for(int i =0;i<6;i++){
		try{
			// Releases the six master requests from case 2, one call per request.
			connectionController.connectionFinished(SecurityUtil.getUserFromPrincipal(MASTER_USER_NAME));
		}
		catch(Exception e){Assert.fail("Master username is assumed system call. ConnectionControl connectionFinished should succeed.");}
	}
	//Test Case 7
	for(int i =0;i<6;i++){
		try{
			connectionController.connectionFinished(SecurityUtil.getUserFromPrincipal(REGIONSERVER_USER_NAME));
		}
		catch(Exception e){Assert.fail("RegionServer username is assumed system call. ConnectionControl connectionFinished should return true");}
	}

	//Test Case 8
	try {
		connectionController.connectionFinished(SecurityUtil.getUserFromPrincipal(MASTER1_USER_NAME));
	}catch (Exception e){Assert.fail("Master username is assumed system call. ConnectionControl connectionFinished should return true");}
	//Test Case 9
	try {
		connectionController.connectionFinished(SecurityUtil.getUserFromPrincipal(REGIONSERVER1_USER_NAME));
	}catch (Exception e){ Assert.fail("RegionServer username is assumed system call. ConnectionControl connectionFinished should return true");}
	   
	//Test Case 10
	for (int i =0;i<2;i++) {
		try {
			// Two requests from test1 stay within the per-user cap of 2, the in-period cap of 2
			// and the global cap of 5.
			connectionController.connectionRequest(SecurityUtil.getUserFromPrincipal(TEST1_USER_NAME));
	   } catch (Exception e) {Assert.fail("maxConnections, maxConnectionsPerUser & maxConnectionsInPeriod limit not exceeded. ConnectionControl connectionRequest should succeed.");}
   }

   //Test Case 11
	try{
		connectionController.connectionRequest(SecurityUtil.getUserFromPrincipal(TEST1_USER_NAME));
		// Assert.fail throws AssertionError, which the AccessDeniedException handler does not
		// catch, so reaching this line fails the test.
		Assert.fail("maxConnectionsPerUser limit exceeded. Connection should be restricted");
	}catch(AccessDeniedException ade) {
       // The third test1 request is expected to be refused by the per-user cap; test1 then calls
       // connectionFinished once.
       LOG.info("Max connections per user limit=" + conf.get("hbase.sessioncontrol.maxconnectionsperuser")+
          " has been exceeded!"); connectionController.connectionFinished(SecurityUtil.getUserFromPrincipal(TEST1_USER_NAME));
	   }
   //Test Case 12
	try{
		// test2 has made no earlier request, so the refusal expected here can come only from the
		// in-period cap of 2, already used by test1.
		connectionController.connectionRequest(SecurityUtil.getUserFromPrincipal(TEST2_USER_NAME));
		Assert.fail("maxConnectionsInPeriod limit exceeded. Connection should be restricted");
	}catch(AccessDeniedException e){
	   LOG.info("Max connections in period limit=" + conf.get("hbase.sessioncontrol.maxconnectionsinperiod")+
	       " has been exceeded!");
		connectionController.connectionFinished(SecurityUtil.getUserFromPrincipal(TEST2_USER_NAME));
  	   }
   // Test Case 13
   // Sleep for 12 seconds and try again
   try {
   	    // Waits 12 seconds so the limit period of 10 has passed before test2 tries again; an
   	    // interrupt only logs, and the shorter wait may make case 13 fail.
   	    Thread.sleep(12000);
   } catch (InterruptedException e1) {
       LOG.warn("Thread sleep for twelve seconds interrupted.");
   }
   for (int i =0;i<2;i++) {
   		try {
   			connectionController.connectionRequest(SecurityUtil.getUserFromPrincipal(TEST2_USER_NAME));
   		} catch (Exception e) {Assert.fail("maxConnections, maxConnectionsPerUser & maxConnectionsInPeriod limit not exceeded. ConnectionControl should return true");}
   }
   // sleep for 12 seconds
   try {
       // A second wait starts a fresh period, so test3's requests are judged against the global
       // cap rather than the in-period cap.
       Thread.sleep(12000);
   } catch (InterruptedException e1) {
   	   LOG.warn("Thread sleep for twelve seconds interrupted.");
   }
   // Test Case 14
   for (int i =0;i<2;i++) {
   		try {
   			connectionController.connectionRequest(SecurityUtil.getUserFromPrincipal(TEST3_USER_NAME));
   			// Only the first pass may succeed; a success on the second pass fails the test. The
   			// handler below catches Exception, not AssertionError, so it does not swallow this
   			// failure.
   			if(i > 0) Assert.fail("maxConnections limit exceeded. Connection should be restricted");
   		} catch (Exception e) {
   			if(i <= 0) Assert.fail("maxConnections, maxConnectionsPerUser & maxConnectionsInPeriod limit not exceeded. ConnectionControl should return true");
   			else LOG.info("Max connections global limit=" + conf.get("hbase.sessioncontrol.maxconnections") + " has been exceeded!");
   		}
   }
   
   // Test Case 15
   for(int i =0;i<2;i++){
   	   try{
   		   // Cases 15 to 17 call connectionFinished twice for each test user, and no call may
   		   // throw.
   		   connectionController.connectionFinished(SecurityUtil.getUserFromPrincipal(TEST1_USER_NAME));
   	   }
      catch(Exception e){Assert.fail("RegionServer username is assumed system call. ConnectionControl should return true");}
   }
  
   // Test Case 16
   for(int i =0;i<2;i++){
   	   try{
   		   connectionController.connectionFinished(SecurityUtil.getUserFromPrincipal(TEST2_USER_NAME));
	   }catch(Exception e){Assert.fail("RegionServer username is assumed system call. ConnectionControl should return true");}
   }
		    
   // Test Case 17
   for(int i =0;i<2;i++){
   	   try{
   		   connectionController.connectionFinished(SecurityUtil.getUserFromPrincipal(TEST3_USER_NAME));
   	   }catch(Exception e){Assert.fail("RegionServer username is assumed system call. ConnectionControl should return true");}
   }
   
   // Test Case 18
   try{
       // This is test2's fourth finish against two successful requests, so the test expects extra
       // finishes not to throw.
       connectionController.connectionFinished(SecurityUtil.getUserFromPrincipal(TEST2_USER_NAME));
   }catch(Exception e){Assert.fail("RegionServer username is assumed system call. ConnectionControl should return true");}
   // Reached only if every earlier case passed, since a failed assertion leaves the method before
   // this line.
   connectionController.destroy();
  }

 }
