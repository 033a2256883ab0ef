package com.huawei.hadoop.hbase.http;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.hadoop.hbase.testclassification.SmallTests;
import org.junit.Assert;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.mockito.Mockito;

/**
 * Checks that the error page written by ServerErrorHandler leaves out the message text it is
 * given.
 */
@Category(SmallTests.class)
public class TestServerErrorHandler {

	@Test
	/**
	 * The Test case is to assert the message to be not be printed in the
	 * webpage wen writting an error page
	 * 
	 * @throws IOException
	 */
	public void testWriteErrorShouldNotContainTheMessagePassed()
			throws IOException {
		ServerErrorHandler errorHandler = new ServerErrorHandler();
		final Writer writer = new StringWriter();
		String message = "No Page found Error";
		HttpServletRequest requestMock = Mockito
				.mock(HttpServletRequest.class);
		// The request is a bare Mockito mock, so every getter the handler calls on it returns
		// null, zero or false.
		errorHandler.writeErrorPage(requestMock, writer,
				HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
				message, false);
		String errorMesage = writer.toString();
		// Assert that error message does not contain the message string passed.
		Assert.assertNotNull(errorMesage);
		// This holds only as long as the page template itself never contains the phrase used as
		// the message.
		Assert.assertFalse(errorMesage.contains(message));
	}

	@Test
	/**
	 * The Test case is to assert the message to be not be printed in the
	 * webpage wen writting an error page when no message is sent to the error
	 * page
	 * 
	 * @throws IOException
	 */
	public void testWriteErrorWhenMessageIsNull() throws IOException {
		ServerErrorHandler errorHandler = new ServerErrorHandler();
		final Writer writer = new StringWriter();
		String message = null;
		HttpServletRequest requestMock = Mockito
				.mock(HttpServletRequest.class);
		// A null message must still produce a page without throwing.
		errorHandler.writeErrorPage(requestMock, writer,
				HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
				message, false);
		String errorMesage = writer.toString();
		// Assert that an error page is written even without a message.
		Assert.assertNotNull(errorMesage);
	}

}
