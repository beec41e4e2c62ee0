/*
 * Lists the invites of the "who with me" feature for the signed-in user. On each resume the stored
 * token is checked: a valid token loads the invites, and an invalid one shows the not-authorised
 * dialog. The loaded list is kept in a field, then displayInvites shows it through an
 * InvitesAdapter and sets the empty-list hint. Pull-to-refresh calls the same load method.
 */
package com.lorrirex.client.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.lorrirex.client.R;
import com.lorrirex.client.adapters.InvitesAdapter;
import com.lorrirex.client.dto.WhoWithMe;
import com.lorrirex.client.fragments.base.BaseFragment;
import com.lorrirex.client.rest.ApiClient;
import com.lorrirex.client.utils.Alert;
import com.lorrirex.client.utils.AuthUtil;
import com.lorrirex.client.utils.SP;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class WhoWithMeFragment extends BaseFragment {

    private FragmentActivity activity;
    private ListView invitesList;
    private TextView noInvites;

    private String accessToken;
    /**
     * Last list returned by the server. It is null until a response arrives, and it stays null if
     * the body was empty.
     */
    private List<WhoWithMe> invites;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_who_with_me, container, false);
        setHasOptionsMenu(true);

        if(activity != null)
            activity.setTitle(getString(R.string.who_with_me));

        invitesList = v.findViewById(R.id.invites_list);
        loading = v.findViewById(R.id.loading_indicator);
        noInvites = v.findViewById(R.id.no_invites_hint);
        // No refresh listener is attached here. onResume sets it, once the token it needs has been
        // read.
        swipeRefreshLayout = v.findViewById(R.id.invites_list_refresh);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        accessToken = SP.getAccessToken(activity);
        // The listener is attached again on every resume. A pull calls loadInvites with the token
        // read just above.
        swipeRefreshLayout.setOnRefreshListener(this::loadInvites);
        if(AuthUtil.isAuth(accessToken)){
            loadInvites();
        } else {
            Alert.notAuthDialog(activity);
        }
    }

    private void loadInvites(){
        beginLoading();
        Call<List<WhoWithMe>> call = ApiClient.getApiService().whoWithMeInvites(accessToken);
        call.enqueue(new Callback<List<WhoWithMe>>() {
            @Override
            public void onResponse(Call<List<WhoWithMe>> call, Response<List<WhoWithMe>> response) {
                if(response.isSuccessful()){
                    // The body may be null, and displayInvites turns a null list into an error
                    // alert.
                    invites = response.body();
                    displayInvites();
                }
                // Runs whether or not the response was successful, so the loading state is always
                // cleared.
                stopLoading();
            }

            @Override
            public void onFailure(Call<List<WhoWithMe>> call, Throwable t) {
                Alert.showNetworkError(activity);
                stopLoading();
            }
        });
    }

    private void displayInvites(){
        if(invites != null){

            InvitesAdapter ia = new InvitesAdapter(activity, invites, accessToken);
            invitesList.setAdapter(ia);

            // The hint shows only for an empty list. INVISIBLE hides it but keeps its space in the
            // layout.
            int visibility = invites.isEmpty()? View.VISIBLE : View.INVISIBLE;
            noInvites.setVisibility(visibility);
        } else {
            Alert.showError(activity);
        }
    }
}
