/*
 * Reports the client's release number, either as a bare string or as a long listing. getVersion
 * returns a constant that other code can call. When main is run from the command line, it prints
 * that constant alone unless its first argument is exactly "-v". With "-v" it prints a fixed
 * header, some build lines, a line of comma-separated symbols and then one block per component
 * giving its revision, date and tag. No state is kept between calls and nothing is read from files
 * or the environment, so every line of output comes from string literals in the code.
 */
package com.sk;

/**
 * Has only static members, so callers use Version.getVersion() directly. The implicit public
 * constructor still allows an instance, but nothing here needs one.
 */
public class Version {
	/**
	 * Returns the same literal on every call, with no lookup or parsing. The plain branch of main
	 * prints exactly this value, so both callers see one string.
	 */
	public static String getVersion() {
		return "4.1.1";
	}
	/**
	 * Takes its mode from the first argument alone and ignores any arguments after it. Either
	 * branch ends with output only; there is no return code and no exception path of its own.
	 */
	public static void main(String args[]) {
		// The length test comes first so that an empty array never reaches args[0], which would
		// throw ArrayIndexOutOfBoundsException. The literal is the receiver of equals, so a null
		// first element gives false instead of a NullPointerException. The match is exact and
		// case-sensitive: "-v" takes the long listing, while "-V", "--v" or "-v " fall to the else
		// branch.
		if(args.length > 0 && "-v".equals(args[0])) {
			System.out.println("SK Java Client - Version Info:");
			// The embedded \n plus the line end that println adds leaves one blank line under the
			// dashes. Embedded \n is always a line feed, while println ends each line with the
			// platform line separator, so on some systems the output mixes two kinds of line
			// ending.
			System.out.println("------------------------------\n");
			// The build lines from here to the symbol list are fixed text printed as they stand.
			// Nothing compares them with the running code, the device or the result of getVersion.
			System.out.println("Build Date: 2009-05-13 14:35:04");
			System.out.println("Built By: builduser");
			// This version number is a separate literal from the one getVersion returns. The "-v"
			// listing and the plain output agree only while both literals hold the same text.
			System.out.println("Version: 4.1.1");
			System.out.println("Device:  soe_w995_orange");
			System.out.println("Deriv:   atc");
			// The symbol list is printed verbatim as one line, including the run of empty entries
			// between consecutive commas. No code splits, counts or checks these symbols, so a
			// reader of the output must do its own splitting.
			System.out.println("Symbols: soe_w995,soe,sonyericsson,filesystem,api_jsr179,api_nokiaui,api_jsr256_sensor,api_jsr229_payment,pim,api_svg,api_jsr172,api_mmapi,api_wma,api_wma11,api_jsr211,api_wma20,api_satsa,api_jsr184,api_jsr180,api_jsr239_opengles,api_jsr238_internationalization,api_cldc11,api_midp21,api_midp20,support_video,se_ams,no_sync_paint,,,,soe_w995");
			// Each component block starts with \n, which together with the previous println's line
			// end gives a blank line before the name. Then come three tab-indented key=value lines
			// for version, date and tag, ending with the line separator from println. Every later
			// statement in this branch repeats this layout, so a script reading the output can
			// treat a blank line as the start of a new block.
			System.out.println("\nISKML\n\tversion= 1.20.2.24\n\tdate= Wed Feb 18 13:22:39 2009\n\ttag= rel-4-1-1-4-rc-20090317");
			System.out.println("\nCHRequestListener\n\tversion= 1.1.2.4\n\tdate= Wed Feb 18 13:22:39 2009\n\ttag= rel-4-1-1-4-rc-20090317");
			System.out.println("\nCallbackListener\n\tversion= 1.1.2.2\n\tdate= Sun Jan 11 14:07:08 2009\n\ttag= rel-4-1-1-4-rc-20090317");
			System.out.println("\nContentServer\n\tversion= 1.241.2.37\n\tdate= Thu Mar 12 14:38:24 2009\n\ttag= rel-4-1-1-4-rc-20090317");
			System.out.println("\nGenericRuntimeException\n\tversion= 1.1.2.1\n\tdate= Fri Jul 25 10:03:03 2008\n\ttag= rel-4-1-1-4-rc-20090317");
			System.out.println("\nIdlescreenClient\n\tversion= 1.1.4.7\n\tdate= Thu Feb 19 14:40:54 2009\n\ttag= rel-4-1-1-4-rc-20090317");
			System.out.println("\nInterpreterOperation\n\tversion= 1.19.2.1\n\tdate= Wed Nov 12 11:35:14 2008\n\ttag= rel-4-1-1-4-rc-20090317");
			System.out.println("\nMain\n\tversion= 1.129.2.12\n\tdate= Tue Dec 16 12:10:17 2008\n\ttag= rel-4-1-1-4-rc-20090317");
			System.out.println("\nNavigateListener\n\tversion= 1.1.2.2\n\tdate= Fri Nov  7 11:42:46 2008\n\ttag= rel-4-1-1-4-rc-20090317");
			System.out.println("\nNavigateNotifier\n\tversion= 1.1.2.2\n\tdate= Fri Nov  7 11:42:46 2008\n\ttag= rel-4-1-1-4-rc-20090317");
			System.out.println("\nOnOffSettingsMidlet\n\tversion= 1.1.2.1\n\tdate= Mon Jan 26 12:38:57 2009\n\ttag= rel-4-1-1-4-rc-20090317");
			System.out.println("\nPleaseWaitCanvas\n\tversion= 1.1.4.3\n\tdate= Mon Dec 15 15:56:01 2008\n\ttag= rel-4-1-1-4-rc-20090317");
			System.out.println("\nPublicMIDlet\n\tversion= 1.1.4.2\n\tdate= Tue Dec 16 12:10:18 2008\n\ttag= rel-4-1-1-4-rc-20090317");
			System.out.println("\nRuntimeError\n\tversion= 1.2.16.1\n\tdate= Fri Jul 25 10:03:34 2008\n\ttag= rel-4-1-1-4-rc-20090317");
			System.out.println("\nConnectorBase\n\tversion= 1.3.2.4\n\tdate= Thu Feb 12 16:16:14 2009\n\ttag= rel-4-1-1-4-rc-20090317");
			System.out.println("\nConnectorController\n\tversion= 1.5.2.5\n\tdate= Tue Mar 10 10:23:29 2009\n\ttag= rel-4-1-1-4-rc-20090317");
			// Some revisions have only two parts, as here, while others have four. They are
			// printed the same way because the strings are never parsed or compared.
			System.out.println("\nConnectorMessage\n\tversion= 1.3\n\tdate= Tue Jul  1 14:33:26 2008\n\ttag= rel-4-1-1-4-rc-20090317");
			System.out.println("\nFileConnector\n\tversion= 1.4.2.3\n\tdate= Thu Feb 12 16:16:14 2009\n\ttag= rel-4-1-1-4-rc-20090317");
			System.out.println("\nHttpConnector\n\tversion= 1.4.2.5\n\tdate= Thu Feb 12 16:16:14 2009\n\ttag= rel-4-1-1-4-rc-20090317");
			System.out.println("\nLegacySMSConnector\n\tversion= 1.3\n\tdate= Tue Jul  1 14:33:26 2008\n\ttag= rel-4-1-1-4-rc-20090317");
			System.out.println("\nMMSConnector\n\tversion= 1.4.2.3\n\tdate= Thu Feb 12 16:16:14 2009\n\ttag= rel-4-1-1-4-rc-20090317");
			System.out.println("\nPoolObject\n\tversion= 1.3\n\tdate= Thu Mar  6 14:20:28 2008\n\ttag= rel-4-1-1-4-rc-20090317");
			System.out.println("\nSMSConnector\n\tversion= 1.3.2.4\n\tdate= Thu Feb 12 16:16:14 2009\n\ttag= rel-4-1-1-4-rc-20090317");
			System.out.println("\nHttpRequest\n\tversion= 1.2\n\tdate= Tue Jul  1 14:33:30 2008\n\ttag= rel-4-1-1-4-rc-20090317");
			System.out.println("\nHttpResponse\n\tversion= 1.2\n\tdate= Tue Jul  1 14:33:30 2008\n\ttag= rel-4-1-1-4-rc-20090317");
			System.out.println("\nServerHttpConnection\n\tversion= 1.2\n\tdate= Tue Jul  1 14:33:30 2008\n\ttag= rel-4-1-1-4-rc-20090317");
			System.out.println("\nSocketHttpServer\n\tversion= 1.2\n\tdate= Tue Jul  1 14:33:30 2008\n\ttag= rel-4-1-1-4-rc-20090317");
			System.out.println("\nAstConstants\n\tversion= 1.3.2.4\n\tdate= Sun Jan 11 14:28:21 2009\n\ttag= rel-4-1-1-4-rc-20090317");
			System.out.println("\nAstNode\n\tversion= 1.3.2.6\n\tdate= Mon Mar  2 15:03:11 2009\n\ttag= rel-4-1-1-4-rc-20090317");
			System.out.println("\nChannelObject\n\tversion= 1.1.2.5\n\tdate= Mon Dec  8 13:00:20 2008\n\ttag= rel-4-1-1-4-rc-20090317");
			System.out.println("\nGenericCollectionImpl\n\tversion= 1.3.2.3\n\tdate= Wed Dec 17 23:20:30 2008\n\ttag= rel-4-1-1-4-rc-20090317");
			System.out.println("\nICollection\n\tversion= 1.3\n\tdate= Tue Jul  1 14:33:29 2008\n\ttag= rel-4-1-1-4-rc-20090317");
			System.out.println("\nIJSObject\n\tversion= 1.3\n\tdate= Tue Jul  1 14:33:28 2008\n\ttag= rel-4-1-1-4-rc-20090317");
			System.out.println("\nJSInterpreter\n\tversion= 1.5.2.34\n\tdate= Tue Mar 17 10:54:33 2009\n\ttag= rel-4-1-1-4-rc-20090317");
			System.out.println("\nJSObjectImpl\n\tversion= 1.3.2.2\n\tdate= Mon Mar  2 15:03:11 2009\n\ttag= rel-4-1-1-4-rc-20090317");
			System.out.println("\nJSParser\n\tversion= 1.3.2.10\n\tdate= Mon Mar  2 15:03:11 2009\n\ttag= rel-4-1-1-4-rc-20090317");
			System.out.println("\nJSTokeniser\n\tversion= 1.3.2.8\n\tdate= Wed Mar 11 17:00:22 2009\n\ttag= rel-4-1-1-4-rc-20090317");
			// Each block is written by its own println call. Another thread writing to System.out
			// at the same time could therefore put its text between two blocks, though not inside
			// one call's line.
			System.out.println("\nPVal\n\tversion= 1.2\n\tdate= Thu Mar  6 14:20:33 2008\n\ttag= rel-4-1-1-4-rc-20090317");
			System.out.println("\nPreProcessingReader\n\tversion= 1.1.4.3\n\tdate= Mon Sep 29 18:22:08 2008\n\ttag= rel-4-1-1-4-rc-20090317");
			System.out.println("\nPreProcessor\n\tversion= 1.2.2.2\n\tdate= Tue Dec  2 12:07:13 2008\n\ttag= rel-4-1-1-4-rc-20090317");
			System.out.println("\nReaderWithBuffer\n\tversion= 1.1.4.1\n\tdate= Thu Sep  4 15:43:03 2008\n\ttag= rel-4-1-1-4-rc-20090317");
			System.out.println("\nStringObject\n\tversion= 1.2\n\tdate= Tue Jul  1 14:33:29 2008\n\ttag= rel-4-1-1-4-rc-20090317");
			System.out.println("\nVarStore\n\tversion= 1.4.2.17\n\tdate= Mon Mar  2 15:03:11 2009\n\ttag= rel-4-1-1-4-rc-20090317");
			System.out.println("\nVariableListener\n\tversion= 1.1.2.2\n\tdate= Fri Nov  7 11:42:46 2008\n\ttag= rel-4-1-1-4-rc-20090317");
			System.out.println("\nVariableNotifier\n\tversion= 1.1.2.3\n\tdate= Fri Nov  7 11:42:46 2008\n\ttag= rel-4-1-1-4-rc-20090317");
			System.out.println("\nAppLoader\n\tversion= 1.7.2.18\n\tdate= Tue Feb 17 08:39:34 2009\n\ttag= rel-4-1-1-4-rc-20090317");
			System.out.println("\nBufStatService\n\tversion= 1.10.2.3\n\tdate= Fri Dec 19 16:26:19 2008\n\ttag= rel-4-1-1-4-rc-20090317");
			System.out.println("\nChannelManagementService\n\tversion= 1.41.2.10\n\tdate= Fri Dec 19 17:35:56 2008\n\ttag= rel-4-1-1-4-rc-20090317");
			System.out.println("\nChannelManagementServiceV3\n\tversion= 1.1.2.6\n\tdate= Fri Dec 19 18:02:49 2008\n\ttag= rel-4-1-1-4-rc-20090317");
			System.out.println("\nContactsManagerService\n\tversion= 1.1.2.10\n\tdate= Sat Dec 20 18:34:05 2008\n\ttag= rel-4-1-1-4-rc-20090317");
			System.out.println("\nDeviceService\n\tversion= 1.11.2.11\n\tdate= Tue Jan 13 10:59:36 2009\n\ttag= rel-4-1-1-4-rc-20090317");
			System.out.println("\nIService\n\tversion= 1.9\n\tdate= Tue Oct  9 12:50:33 2007\n\ttag= rel-4-1-1-4-rc-20090317");
			System.out.println("\nIdleScreenService\n\tversion= 1.1.2.9\n\tdate= Fri Dec 19 17:35:56 2008\n\ttag= rel-4-1-1-4-rc-20090317");
			System.out.println("\nLogService\n\tversion= 1.14.2.5\n\tdate= Sat Dec 20 18:34:05 2008\n\ttag= rel-4-1-1-4-rc-20090317");
			System.out.println("\nMediaPlayerService\n\tversion= 1.87.2.10\n\tdate= Fri Feb 13 08:11:50 2009\n\ttag= rel-4-1-1-4-rc-20090317");
			System.out.println("\nPIMService\n\tversion= 1.4.2.1\n\tdate= Fri Dec 19 16:26:19 2008\n\ttag= rel-4-1-1-4-rc-20090317");
			System.out.println("\nQATestService\n\tversion= 1.3.2.4\n\tdate= Fri Dec 19 14:50:34 2008\n\ttag= rel-4-1-1-4-rc-20090317");
			System.out.println("\nSMSService\n\tversion= 1.26.2.2\n\tdate= Fri Dec 19 16:26:19 2008\n\ttag= rel-4-1-1-4-rc-20090317");
			System.out.println("\nSyncService\n\tversion= 1.5.2.10\n\tdate= Mon Mar  2 15:03:11 2009\n\ttag= rel-4-1-1-4-rc-20090317");
			System.out.println("\nDialogHandler\n\tversion= 1.6.2.7\n\tdate= Fri Dec 19 16:10:25 2008\n\ttag= rel-4-1-1-4-rc-20090317");
			System.out.println("\nIUIListener\n\tversion= 1.4\n\tdate= Thu Nov  1 19:55:11 2007\n\ttag= rel-4-1-1-4-rc-20090317");
			System.out.println("\nPageCreator\n\tversion= 1.3.2.11\n\tdate= Thu Jan 29 09:49:09 2009\n\ttag= rel-4-1-1-4-rc-20090317");
			System.out.println("\nProgressDialog\n\tversion= 1.1.2.2\n\tdate= Sun Jan 11 14:08:25 2009\n\ttag= rel-4-1-1-4-rc-20090317");
			System.out.println("\nSKCommand\n\tversion= 1.15.2.1\n\tdate= Mon Sep 29 18:22:09 2008\n\ttag= rel-4-1-1-4-rc-20090317");
			// Blocks appear in statement order, not sorted by name or revision. Moving or adding a
			// statement is the only way to change where an entry is printed.
			System.out.println("\nBaseComponent\n\tversion= 3.9.2.16\n\tdate= Mon Mar  2 15:03:11 2009\n\ttag= rel-4-1-1-4-rc-20090317");
			System.out.println("\nBitmapFont\n\tversion= 3.9.2.12\n\tdate= Wed Dec 17 23:17:51 2008\n\ttag= rel-4-1-1-4-rc-20090317");
			System.out.println("\nButton\n\tversion= 3.12.2.11\n\tdate= Tue Mar 10 10:20:47 2009\n\ttag= rel-4-1-1-4-rc-20090317");
			System.out.println("\nClientCanvas\n\tversion= 3.16.2.30\n\tdate= Wed Feb 25 10:11:01 2009\n\ttag= rel-4-1-1-4-rc-20090317");
			System.out.println("\nContainer\n\tversion= 3.20.2.24\n\tdate= Fri Feb 13 14:37:10 2009\n\ttag= rel-4-1-1-4-rc-20090317");
			System.out.println("\nEllipse\n\tversion= 3.2\n\tdate= Tue Jul  1 14:33:27 2008\n\ttag= rel-4-1-1-4-rc-20090317");
			System.out.println("\nIComponent\n\tversion= 3.7\n\tdate= Tue Jul  1 14:33:26 2008\n\ttag= rel-4-1-1-4-rc-20090317");
			System.out.println("\nIItemGroup\n\tversion= 3.2\n\tdate= Tue Jul  1 14:33:27 2008\n\ttag= rel-4-1-1-4-rc-20090317");
			System.out.println("\nImageComp\n\tversion= 3.2.2.9\n\tdate= Thu Feb 12 13:47:50 2009\n\ttag= rel-4-1-1-4-rc-20090317");
			System.out.println("\nInputField\n\tversion= 3.12.2.21\n\tdate= Wed Feb 18 13:01:46 2009\n\ttag= rel-4-1-1-4-rc-20090317");
			System.out.println("\nLabel\n\tversion= 3.2.2.9\n\tdate= Thu Jan  8 18:23:05 2009\n\ttag= rel-4-1-1-4-rc-20090317");
			System.out.println("\nLine\n\tversion= 3.2.2.3\n\tdate= Mon Mar  2 15:03:11 2009\n\ttag= rel-4-1-1-4-rc-20090317");
			System.out.println("\nList\n\tversion= 3.8.2.2\n\tdate= Fri Dec 12 18:44:23 2008\n\ttag= rel-4-1-1-4-rc-20090317");
			System.out.println("\nMenu\n\tversion= 1.1.2.3\n\tdate= Thu Dec 11 12:39:21 2008\n\ttag= rel-4-1-1-4-rc-20090317");
			System.out.println("\nMenuItem\n\tversion= 1.1.2.1\n\tdate= Thu Nov 27 16:14:18 2008\n\ttag= rel-4-1-1-4-rc-20090317");
			System.out.println("\nPage\n\tversion= 3.3.2.20\n\tdate= Wed Feb 25 16:00:33 2009\n\ttag= rel-4-1-1-4-rc-20090317");
			System.out.println("\nPrimitive\n\tversion= 3.4.2.1\n\tdate= Wed Sep 17 14:19:29 2008\n\ttag= rel-4-1-1-4-rc-20090317");
			System.out.println("\nRectangle\n\tversion= 3.2\n\tdate= Tue Jul  1 14:33:27 2008\n\ttag= rel-4-1-1-4-rc-20090317");
			System.out.println("\nSVGImageComp\n\tversion= 3.1\n\tdate= Thu Mar  6 14:20:33 2008\n\ttag= rel-4-1-1-4-rc-20090317");
			System.out.println("\nSoftKey\n\tversion= 1.1.4.3\n\tdate= Tue Dec  2 14:24:37 2008\n\ttag= rel-4-1-1-4-rc-20090317");
			System.out.println("\nTicker\n\tversion= 3.8.2.2\n\tdate= Tue Dec  9 07:38:21 2008\n\ttag= rel-4-1-1-4-rc-20090317");
			System.out.println("\nVideoPlayer\n\tversion= 3.6.2.2\n\tdate= Tue Dec  2 12:07:13 2008\n\ttag= rel-4-1-1-4-rc-20090317");
			System.out.println("\nBMPSaver\n\tversion= 1.2\n\tdate= Thu Mar  6 14:20:25 2008\n\ttag= rel-4-1-1-4-rc-20090317");
			System.out.println("\nBufferingInputStream\n\tversion= 1.1.4.1\n\tdate= Mon Mar  2 15:03:11 2009\n\ttag= rel-4-1-1-4-rc-20090317");
			System.out.println("\nCommandFileLine\n\tversion= 1.1.2.1\n\tdate= Wed Oct  1 09:30:39 2008\n\ttag= rel-4-1-1-4-rc-20090317");
			System.out.println("\nFormatDateUtil\n\tversion= 1.3.2.1\n\tdate= Tue Jan 27 11:46:48 2009\n\ttag= rel-4-1-1-4-rc-20090317");
			System.out.println("\nHttpClient\n\tversion= 1.2.2.8\n\tdate= Fri Dec 19 10:05:34 2008\n\ttag= rel-4-1-1-4-rc-20090317");
			System.out.println("\nIResourceConsumer\n\tversion= 1.2\n\tdate= Tue Jul  1 14:33:25 2008\n\ttag= rel-4-1-1-4-rc-20090317");
			System.out.println("\nIResourceReader\n\tversion= 1.1.4.1\n\tdate= Wed Aug  6 12:12:44 2008\n\ttag= rel-4-1-1-4-rc-20090317");
			System.out.println("\nImageUtil\n\tversion= 1.9.16.2\n\tdate= Mon Dec 15 11:13:30 2008\n\ttag= rel-4-1-1-4-rc-20090317");
			System.out.println("\nLanguageMap\n\tversion= 1.10.16.2\n\tdate= Wed Nov 12 11:35:13 2008\n\ttag= rel-4-1-1-4-rc-20090317");
			System.out.println("\nPriorityQueue\n\tversion= 1.1.2.1\n\tdate= Mon Oct 13 06:10:28 2008\n\ttag= rel-4-1-1-4-rc-20090317");
			System.out.println("\nResourceCache\n\tversion= 1.3.32.4\n\tdate= Fri Dec 12 15:17:36 2008\n\ttag= rel-4-1-1-4-rc-20090317");
			System.out.println("\nResourceDescriptor\n\tversion= 1.19\n\tdate= Tue Jul  1 14:33:25 2008\n\ttag= rel-4-1-1-4-rc-20090317");
			System.out.println("\nResourceManager\n\tversion= 1.25.2.42\n\tdate= Mon Mar  2 15:03:11 2009\n\ttag= rel-4-1-1-4-rc-20090317");
			System.out.println("\nStringCodec\n\tversion= 1.2.2.1\n\tdate= Fri Jul 25 10:10:27 2008\n\ttag= rel-4-1-1-4-rc-20090317");
			System.out.println("\nStringPool\n\tversion= 1.1.4.1\n\tdate= Mon Mar  2 15:03:11 2009\n\ttag= rel-4-1-1-4-rc-20090317");
			System.out.println("\nUpdateManager\n\tversion= 1.118.2.28\n\tdate= Wed Mar  4 13:18:51 2009\n\ttag= rel-4-1-1-4-rc-20090317");
			System.out.println("\nIXMLParser\n\tversion= 1.2.2.2\n\tdate= Mon Jan 26 16:15:29 2009\n\ttag= rel-4-1-1-4-rc-20090317");
			System.out.println("\nIXParserHandler\n\tversion= 1.2\n\tdate= Thu Mar  6 14:20:37 2008\n\ttag= rel-4-1-1-4-rc-20090317");
			System.out.println("\nJWSParser\n\tversion= 1.5.2.7\n\tdate= Fri Mar  6 11:05:54 2009\n\ttag= rel-4-1-1-4-rc-20090317");
			System.out.println("\nPushParser\n\tversion= 1.4.2.5\n\tdate= Fri Mar  6 11:05:54 2009\n\ttag= rel-4-1-1-4-rc-20090317");
			System.out.println("\nXMLParserFactory\n\tversion= 1.4.2.1\n\tdate= Wed Dec 17 09:45:08 2008\n\ttag= rel-4-1-1-4-rc-20090317");
			// This is the last block of the listing. After it control leaves the if branch and
			// main returns, so nothing is printed after this tag line.
			System.out.println("\nXParser\n\tversion= 1.4.2.1\n\tdate= Tue Mar 10 10:18:25 2009\n\ttag= rel-4-1-1-4-rc-20090317");
		} else {
			// Handles both the no-argument case and any first argument other than "-v". The output
			// is then just the version string and one line separator, with no header, which suits
			// callers that capture the value as text.
			System.out.println(getVersion());
		}
	}
}
