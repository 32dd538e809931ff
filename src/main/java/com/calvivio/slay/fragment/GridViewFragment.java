/*
 * Shows one grid of islands whose kind comes from the index argument given to newInstance.
 * onCreateView builds the IslandGridAdapter and wires in the bitmap manager fragment and the
 * activity's click handler. onResume then binds the database service, and once it connects,
 * attachDatabase fills the adapter from it. onPause unbinds, so every resume binds again and
 * reloads the islands.
 */
package com.calvivio.slay.fragment;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.calvivio.slay.DatabaseBinder;
import com.calvivio.slay.DatabaseService;
import com.calvivio.slay.IslandActivity;
import com.calvivio.slay.R;

public class GridViewFragment extends Fragment {

	/**
	 * Use this factory rather than the constructor, because onCreateView reads the index argument
	 * and would fail without it.
	 */
	public static GridViewFragment newInstance(int index) {
		GridViewFragment fragment = new GridViewFragment();

		// Supply index input as an argument.
		Bundle args = new Bundle();
		args.putInt("index", index);
		fragment.setArguments(args);

		return fragment;
	}

	IslandGridAdapter adapter;
	protected DatabaseService databaseService;
	private SlayBitmapManagerFragment bitmapManager;

	ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder must be a DatabaseBinder, otherwise the cast throws.
			databaseService = ((DatabaseBinder) binder).getService();
			attachDatabase(databaseService);
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the field is cleared; islands already loaded stay in the adapter.
			databaseService = null;
		}
	};

	/**
	 * Relies on the adapter made in onCreateView, which Android runs before onResume binds the
	 * service.
	 */
	public void attachDatabase(DatabaseService newService) {
		adapter.setBitmapManager(bitmapManager);
		adapter.loadIslands(newService);
		adapter.notifyDataSetChanged();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.grid_view_fragment,
				container, false);
		Bundle args = getArguments();
		int type = args.getInt("index");
		GridView gridView = (GridView) rootView.findViewById(R.id.home_grid_view);
		adapter = new IslandGridAdapter(rootView.getContext(), type);

		gridView.setAdapter(adapter);
		bitmapManager = (SlayBitmapManagerFragment) getActivity()
				.getSupportFragmentManager().findFragmentByTag("BitmapManager");
		adapter.setBitmapManager(bitmapManager);
		// The hosting activity must be an IslandActivity, which receives the grid item clicks.
		gridView.setOnItemClickListener((IslandActivity)getActivity());
		TextView emptyView = (TextView) rootView.findViewById(R.id.empty_grid_view);
		gridView.setEmptyView(emptyView);
		return rootView;
	}
	
	@Override
	public void onDestroyView(){
		super.onDestroyView();
		adapter.refreshIslands();
	}

	@Override
	public void onPause() {
		super.onPause();
		getActivity().unbindService(serviceConnection);
	}

	@Override
	public void onResume() {
		super.onResume();
		Intent intent = new Intent(getActivity(), DatabaseService.class);
		getActivity()
				.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
	}

}
