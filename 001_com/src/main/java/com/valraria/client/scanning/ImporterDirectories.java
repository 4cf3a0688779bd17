/*
 * Fixed layout of import folders under the config directory: queues for batch creation and
 * stragglers, plus error, success and work folders. The fields only name paths. makeDirectories
 * creates them, root first and then each subfolder.
 */
package com.valraria.client.scanning;

import com.google.inject.Singleton;

import net.model3.newfile.Directory;

@Singleton
public class ImporterDirectories
{
	public final Directory root = new Directory(FileMonitor.getConfigDir(), "import");

	public final Directory createBatchQueue = root.subDirectory("queue-create-batch");
	public final Directory stragglerQueue = root.subDirectory("queue-stragglers");
	public final Directory errors = root.subDirectory("errors");
	public final Directory successes = root.subDirectory("successes");
	public final Directory work = root.subDirectory("work");

	public void makeDirectories()
	{
		root.makeDirectories();
		createBatchQueue.makeDirectories();
		stragglerQueue.makeDirectories();
		errors.makeDirectories();
		successes.makeDirectories();
		work.makeDirectories();
	}
}
