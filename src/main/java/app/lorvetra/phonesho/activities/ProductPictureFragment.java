/*
 * Shows a swipeable gallery of one product's pictures, with dot tabs under it. The product code
 * comes in through the fragment arguments and is read in onCreate. After the view is built,
 * getPictures posts a "get_product_images" request, and on success showPictures binds the returned
 * JSON array to the ViewPager. The hardware back key and the back image both close the gallery by
 * removing this fragment from its manager.
 */
package app.lorvetra.phonesho.activities;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import app.lorvetra.phonesho.R;
import app.lorvetra.phonesho.adapter.ProductPicturesAdapter;
import app.lorvetra.phonesho.connection.retrofit.RetrofitProvider;
import app.lorvetra.phonesho.models.ResponseModel;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonArray;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.internal.EverythingIsNonNull;

public class ProductPictureFragment extends Fragment {

    ViewPager viewPager;
    TabLayout tabLayout;
    ImageView imageBack;
    /**
     * Bundle key shared by newInstance, which writes the product code, and onCreate, which reads
     * it back.
     */
    static final private String CODE_URL = "CODE_URL";
    private String codeUrl;

    /**
     * Build the fragment through this factory: the code is stored in the arguments Bundle, which
     * the framework keeps when it recreates the fragment, while a plain field would be lost.
     */
    public static ProductPictureFragment newInstance(String codeUrl) {

        ProductPictureFragment fragment = new ProductPictureFragment();
        Bundle args = new Bundle();
        args.putString(CODE_URL, codeUrl);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no arguments, codeUrl stays null and getPictures sends a null product_code.
        if (getArguments() != null) {
            codeUrl = getArguments().getString(CODE_URL);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_pruduct_picture, container, false);
        viewPager = view.findViewById(R.id.viewPager);
        tabLayout = view.findViewById(R.id.tabDots);
        imageBack = view.findViewById(R.id.image_back);
        // The root view must be focusable and hold focus, or the key listener below never receives
        // the back key.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        // Returning true for BACK consumes the key so the activity does not handle it too; other
        // keys return false and pass through.
        view.setOnKeyListener((v, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                Log.i("test-fragment", "onCreateView: backPressed");
                // Removing the fragment only closes the gallery and leaves the host activity
                // showing.
                getFragmentManager().beginTransaction().remove(ProductPictureFragment.this).commit();
                return true;
            } else {
                return false;
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getPictures();
        // The on-screen back image closes the gallery the same way the hardware back key does.
        imageBack.setOnClickListener(view1 -> getFragmentManager().beginTransaction()
                .remove(ProductPictureFragment.this).commit());
    }

    @JavascriptInterface
    public void getPictures() {

        // Form fields for the shared POST endpoint: "request" picks the server action and
        // "product_code" picks the product.
        HashMap<String, String> data = new HashMap<>();
        data.put("request", "get_product_images");
        data.put("product_code", codeUrl);

        Log.i("test-picture", "getPictures: code: " + codeUrl);
        Call<ResponseModel> call = RetrofitProvider.getApi().post(data);

        // enqueue runs the call asynchronously, so the response can arrive after the user has left
        // the screen.
        call.enqueue(new Callback<ResponseModel>() {
            @Override
            @EverythingIsNonNull
            public void onResponse(Call<ResponseModel> call,
                                   Response<ResponseModel> response) {
                // Closed before the answer came: there is no screen to show it on.
                if (getActivity() == null) return;
                Log.i("test-picture", "getPictures: onResponse: response: " + response.toString());
                Log.i("test-picture", "getPictures: onResponse: body: " + String.valueOf(response.body()));

                // Pictures are shown only when the HTTP call succeeded and the body status is 1;
                // any other case is just logged.
                if (response.isSuccessful() && response.body().getStatus() == 1) {
                    Log.i("test-picture", "getPictures: onResponse: jsonResponse: " + response.body().getResponse());

                    // Expects the body's response object to hold a "product_images" array; if that
                    // key is missing, the chained get calls throw here.
                    JsonArray imagesJson = response.body().getResponse().getAsJsonObject().get("product_images").getAsJsonArray();
                    showPictures(imagesJson);

                } else if (!response.isSuccessful()) {
                    Log.i("test-picture", "getPictures: onResponse: responseCode: " + response.code());

                } else {
                    if (response.body().getStatus() != 1) {
                        Log.i("test-picture", "getPictures: onResponse: status !=1");
                    }
                }
            }

            @Override
            @EverythingIsNonNull
            public void onFailure(Call<ResponseModel> call,
                                  Throwable throwable) {
                if (getActivity() == null) return;

                Log.i("test-picture", "getPictures: onFailure: " + throwable.getMessage());
                Toast.makeText(getActivity(), "خطا در ارتباط با سرور", Toast.LENGTH_LONG).show();


            }
        });
    }

    @JavascriptInterface
    public void showPictures(JsonArray imagesJson) {

        // The adapter is rebuilt on every load, so each call to showPictures replaces the gallery
        // contents.
        ProductPicturesAdapter adapter = new ProductPicturesAdapter(getActivity(), imagesJson);
        viewPager.setAdapter(adapter);
        // Passing true for autoRefresh makes the dots follow later changes to the adapter's page
        // count.
        tabLayout.setupWithViewPager(viewPager, true);
    }
}
