/*
 * Shows the signed-in user's excursion orders in a vertical, divided list with pull-to-refresh.
 * The adapter is built once in onCreate, and the views are wired in onViewCreated. onResume reads
 * the stored access token and then either fetches orders or shows a not-signed-in dialog.
 * loadExcursions sends an asynchronous Retrofit request. Its callback fills the adapter, toggles
 * the empty hint and ends the loading state. The token field, read only in onResume, is shared
 * with the refresh path.
 */
package com.lorrirex.client.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrirex.client.R;
import com.lorrirex.client.adapters.MyExcursionsAdapter;
import com.lorrirex.client.dto.Order;
import com.lorrirex.client.fragments.base.BaseFragment;
import com.lorrirex.client.rest.ApiClient;
import com.lorrirex.client.utils.Alert;
import com.lorrirex.client.utils.AuthUtil;
import com.lorrirex.client.utils.LangUtil;
import com.lorrirex.client.utils.SP;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MyExcursionsFragments extends BaseFragment {

	private Context context;
	private FragmentActivity activity;
	private TextView noOrdersHint;
	private RecyclerView excursionsList;
	private MyExcursionsAdapter adapter;
	private List<Order> excursions = new ArrayList<>();
	/**
	 * Holds the value read at the latest onResume; pull-to-refresh sends this same token.
	 */
	private String accessToken;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getContext();
		activity = getActivity();
		// Created before any view exists, so each rebuilt view in onViewCreated reattaches this
		// one adapter and its rows.
		adapter = new MyExcursionsAdapter(requireContext());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_my_excursions, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		setHasOptionsMenu(true);

		if (activity != null) {
			activity.setTitle(getString(R.string.my_excursions));
		}

		excursionsList = view.findViewById(R.id.excursions_list);
		excursionsList.setAdapter(adapter);
		excursionsList.setLayoutManager(new LinearLayoutManager(requireContext()));
		excursionsList.addItemDecoration(new DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL));
		// Both fields are inherited from BaseFragment and are assigned here, which lifecycle order
		// places before onResume can start a load.
		loading = view.findViewById(R.id.loading_indicator);
		swipeRefreshLayout = view.findViewById(R.id.excursions_list_refresh);
		noOrdersHint = view.findViewById(R.id.no_orders_hint);

		swipeRefreshLayout.setOnRefreshListener(this::loadExcursions);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-read on every resume, so returning after signing in starts a load without a manual
		// refresh.
		accessToken = SP.getAccessToken(context);
		if (AuthUtil.isAuth(accessToken)) {
			loadExcursions();
		} else {
			// No request is sent without a token, so only the loading state is closed.
			stopLoading();
			Alert.notAuthDialog(activity);
		}
	}

	private void loadExcursions() {
		beginLoading();

		String language = LangUtil.getLanguage();
		Call<List<Order>> call = ApiClient.getApiService().myExcursions(accessToken, language);

		call.enqueue(new Callback<List<Order>>() {
			@Override
			public void onResponse(Call<List<Order>> call, Response<List<Order>> response) {
				if (response.isSuccessful()) {
					// an earlier response may have left the list null
					if (excursions != null) {
						excursions.clear();
					}
					excursions = response.body();

					if (excursions != null) {
						// An empty result still swaps the adapter; if two orders were shown
						// before, an empty response clears both rows and shows the hint.
						if (excursions.isEmpty()) {
							noOrdersHint.setVisibility(View.VISIBLE);
							adapter.swap(excursions);
						} else {
							noOrdersHint.setVisibility(View.GONE);
							adapter.swap(excursions);
						}
					} else {
						// A successful status with no body leaves the adapter unswapped, so the
						// previously shown rows stay.
						Alert.showError(context);
					}
				} else {
					Alert.showError(context);
				}

				// Runs after every branch above, so the indicator never stays on after a response.
				stopLoading();
			}

			@Override
			public void onFailure(Call<List<Order>> call, Throwable t) {
				Alert.showNetworkError(context);
				stopLoading();
			}
		});
	}
}
