/*
 * Builds mesh command strings of the form {"cmd":name,"args":[...]} by plain concatenation, one
 * static method per command; nothing is sent here, the caller transmits the returned text.
 */
package com.quavarel.companion;

public class Ethermesh
{
	public static String dbGetFrom(String group, String ident)
	{
		String cmd = "{\"cmd\":\"dbGetFrom\",\"args\":[\"" + group + "\",\"" + ident + "\"]}";
		return cmd;
	}
	public static String dbSubscribe(String group, String ident)
	{
		String cmd = "{\"cmd\":\"dbSubscribe\",\"args\":[\"" + group + "\",\"" + ident + "\"]}";
		return cmd;
	}
	public static String dbUnsubscribe(String group, String ident)
	{
		String cmd = "{\"cmd\":\"dbUnsubscribe\",\"args\":[\"" + group + "\",\"" + ident + "\"]}";
		return cmd;
	}
	public static String emNeighborTable(String node)
	{
		String cmd = "{\"cmd\":\"emNeighborTable\",\"args\":[\"" + node + "\"]}";
		return cmd;
	}
	public static String emResolveName(String node)
	{
		// node goes in without quotes, unlike emNeighborTable and emResolveAddr, so it must
		// already be a JSON literal: "5" gives {"cmd":"emResolveName","args":[5]}.
		String cmd = "{\"cmd\":\"emResolveName\",\"args\":[" + node + "]}";
		return cmd;
	}
	public static String emResolveAddr(String node)
	{
		String cmd = "{\"cmd\":\"emResolveAddr\",\"args\":[\"" + node + "\"]}";
		return cmd;
	}
	public static String dbRename(String addr, String ident)
	{
		String cmd = "{\"cmd\":\"dbRename\",\"args\":[" + addr + ",\"" + ident + "\"]}";
		return cmd;
	}
	public static String dbSetGroupValue(String group, String ident, String value)
	{
		// value is appended raw, so it may be a number, boolean or pre-quoted string: group "g",
		// ident "x", value "1" give args ["g","x",1].
		String cmd = "{\"cmd\":\"dbSetGroupValue\",\"args\":[\"" + group + "\",\"" + ident + "\"," + value + "]}";
		return cmd;
	}
	public static String dbSetValue(String ident, String value)
	{
		String cmd = "{\"cmd\":\"dbSetValue\",\"args\":[\"" + ident + "\"," + value + "]}";
		return cmd;
	}
}
