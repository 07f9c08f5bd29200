// Stand-in for Google Play games services: saved games by unique name, in memory. Opening one
// (creating it when asked) gives a copy to write; committing stores its bytes and time. It makes
// no conflicts: resolving one commits the chosen snapshot.
package com.google.android.gms.games.snapshot;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesStatusCodes;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Snapshots
{
	public interface OpenSnapshotResult extends Result
	{
		Snapshot getSnapshot();
		Snapshot getConflictingSnapshot();
		String getConflictId();
	}

	public interface LoadSnapshotsResult extends Result
	{
		SnapshotMetadataBuffer getSnapshots();
	}

	private final Map<String, Snapshot> saved = new ConcurrentHashMap<String, Snapshot>();

	public PendingResult<OpenSnapshotResult> open(GoogleApiClient client, String fileName, boolean createIfNotFound)
	{
		Snapshot stored = saved.get(fileName);
		final int status = stored != null || createIfNotFound ? GamesStatusCodes.STATUS_OK : GamesStatusCodes.STATUS_SNAPSHOT_NOT_FOUND;
		final Snapshot copy = stored == null ? new Snapshot(new SnapshotMetadata(fileName, 0), new byte[0])
				: new Snapshot(stored.getMetadata(), stored.getSnapshotContents().readFully());
		return new PendingResult<OpenSnapshotResult>(new OpenSnapshotResult()
		{
			public Status getStatus()
			{
				return new Status(status);
			}

			public Snapshot getSnapshot()
			{
				return status == GamesStatusCodes.STATUS_OK ? copy : null;
			}

			public Snapshot getConflictingSnapshot()
			{
				return null;
			}

			public String getConflictId()
			{
				return null;
			}
		});
	}

	/**
	 * The metadata change is ignored, so no description is stored, unlike the library.
	 */
	public PendingResult<Status> commitAndClose(GoogleApiClient client, Snapshot snapshot, SnapshotMetadataChange change)
	{
		String name = snapshot.getMetadata().getUniqueName();
		saved.put(name, new Snapshot(new SnapshotMetadata(name, System.currentTimeMillis()),
				snapshot.getSnapshotContents().readFully()));
		return new PendingResult<Status>(new Status(GamesStatusCodes.STATUS_OK));
	}

	public PendingResult<OpenSnapshotResult> resolveConflict(GoogleApiClient client, String conflictId, Snapshot snapshot)
	{
		commitAndClose(client, snapshot, null);
		return open(client, snapshot.getMetadata().getUniqueName(), false);
	}

	/**
	 * forceReload is ignored; each call lists the in-memory saves afresh.
	 */
	public PendingResult<LoadSnapshotsResult> load(GoogleApiClient client, boolean forceReload)
	{
		final ArrayList<SnapshotMetadata> list = new ArrayList<SnapshotMetadata>();
		for (Snapshot snapshot : saved.values())
		{
			list.add(snapshot.getMetadata());
		}
		return new PendingResult<LoadSnapshotsResult>(new LoadSnapshotsResult()
		{
			public Status getStatus()
			{
				return new Status(GamesStatusCodes.STATUS_OK);
			}

			public SnapshotMetadataBuffer getSnapshots()
			{
				return new SnapshotMetadataBuffer(list);
			}
		});
	}

	public PendingResult<Status> delete(GoogleApiClient client, SnapshotMetadata metadata)
	{
		saved.remove(metadata.getUniqueName());
		return new PendingResult<Status>(new Status(GamesStatusCodes.STATUS_OK));
	}
}
