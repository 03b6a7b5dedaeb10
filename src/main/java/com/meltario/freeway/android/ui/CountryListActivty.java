/*
 * Lists countries for selection. onCreate reads the raw countrycode resource into one string,
 * parses its countries array into code and name entries, and hands the list to a
 * CountryCodeAdapter on the list view. Typing in the search field goes to a CountrySearchWatcher
 * and taps on a row to a CountrySelectListener, each given this activity.
 */
package com.meltario.freeway.android.ui;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.ListView;

import com.meltario.freeway.android.R;
import com.meltario.freeway.android.adapters.CountryCodeAdapter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CountryListActivty extends BaseActivity {

	ListView countryListView;

	CountryCodeAdapter adapter;

	public class CountryEntry {
		private String name;
		private String code;

		public CountryEntry(String code, String name) {
			this.code = code;
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public String getCode() {
			return code;
		}
	}

	private EditText searchText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_country_list);
		countryListView = (ListView) findViewById(R.id.country_code_list_view);
		BufferedReader reader = null;
		String catalog = "";
		try {
			reader = new BufferedReader(new InputStreamReader(
					(getResources().openRawResource(getResources().getIdentifier("countrycode", "raw", getPackageName())))));
			String mLine;
			// Lines are joined with no separator before the whole text is parsed as one JSON
			// object.
			while ((mLine = reader.readLine()) != null) {
				catalog += mLine;
			}

		} catch (IOException e) {
			e.printStackTrace();
		} finally {

			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}
		// Parsing runs after the reader is closed; unparsable text leaves the list empty and a bad
		// element part-way keeps the entries before it, so the adapter is created either way.
		try {
			JSONArray countriesJsonArray = new JSONObject(catalog).optJSONArray("countries");
			for (int i = 0; i < countriesJsonArray.length(); i++) {
				JSONObject object = countriesJsonArray.getJSONObject(i);
				CountryEntry entry = new CountryEntry(object.optString("code"), object.optString("name"));
				countries.add(entry);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		adapter = new CountryCodeAdapter(this, countries);
		countryListView.setAdapter(adapter);
		searchText = (EditText) findViewById(R.id.search_text);
		searchText.addTextChangedListener(new CountrySearchWatcher(this));
		countryListView.setOnItemClickListener(new CountrySelectListener(this));
	}

	/**
	 * Initialized when the activity is constructed, before onCreate fills it, even though it is
	 * declared last.
	 */
	List<CountryEntry> countries = new ArrayList<CountryListActivty.CountryEntry>();
}
