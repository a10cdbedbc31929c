package com.elbetor.chatsters;

import org.junit.rules.ExternalResource;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Catches the lines that the UnityPlayer stand-in prints: each message that Unity's game objects
 * would get, as "gameObject, method, message".
 */
public class UnityMessages extends ExternalResource {
	private static final String PREFIX = "UnitySendMessage(";
	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	private PrintStream out;

	@Override
	protected void before()
	{
		out = System.out;
		System.setOut(new PrintStream(printed, true));
	}

	@Override
	protected void after()
	{
		System.setOut(out);
	}

	public List<String> sent()
	{
		List<String> sent = new ArrayList<String>();
		for (String line : printed.toString().split("\n"))
			if (line.startsWith(PREFIX))
				sent.add(line.substring(PREFIX.length(), line.length() - 1));
		printed.reset();
		return sent;
	}
}
