/*
 * Shows the function cards for the identified vehicle. The service parts card is always wired up,
 * while the custom parts card appears only after the background connection to the default service
 * succeeds. onResume starts that connection before super.onResume and wires the service parts card
 * again; handleSocketConnectDone then shows or removes the custom parts card, and onDestroy
 * disconnects. The drawer and the cart menu lead to the other catalog screens, enabling entries
 * from static created flags and from the cart contents.
 */
package com.obnefen.etkamobile.ui.catalog.functions;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.obnefen.etkamobile.R;
import com.obnefen.etkamobile.data.model.cart.ShoppingCartModel;
import com.obnefen.etkamobile.data.model.catalog.directaccess.Vehicle;
import com.obnefen.etkamobile.data.model.socket.EtkaServicesModel;
import com.obnefen.etkamobile.ui.BaseActivity;
import com.obnefen.etkamobile.ui.catalog.illustration.IllustrationPagerActivity;
import com.obnefen.etkamobile.ui.catalog.illustrationlist.IllustrationListActivity;
import com.obnefen.etkamobile.util.Utils;

/**
 * Class represents the functions activity. This is used to select functions
 * such as service parts and custom parts.
 */
public class FunctionsActivity extends BaseActivity
        implements EtkaServicesModel.ConnectDoneListener
{

	@Override
	protected void updateTitle()
	{
		setTitle(R.string.titleFunctions);
	}

	@Override
	protected void cleanUp() {}

	@Override
	protected void setDrawerAdapter()
	{
		drawerListView.setAdapter(new FunctionsDrawerListAdapter(getLayoutInflater()));
	}

	@Override
	protected void selectDrawerItem( int position )
	{
		// Positions 1 to 3 restore earlier catalog screens, which the adapter enables only for
		// screens already created. Position 4 only closes the drawer.
		drawerListView.setItemChecked(position, true);

		// Start correct activity
		switch ( position )
		{
			case 0: // Direct access
				startDirectAccessActivity();
				break;

			case 1: // Application Search
				startMainNavigationActivityRestored();
				break;

			case 2: // Conventional parts
				startIllustrationListActivityRestored();
				break;

			case 3: // Illustrated parts
				startIllustrationActivityRestored();
				break;

			case 5: // Shopping cart
				startShoppingCartActivity(toString(), false, dataModel.identifiedVehicle);
				break;

			case 6: // User settings
				startAppPreferencesActivity();
				break;

			default:
				break;
		}

		drawerLayout.closeDrawer(drawerPane);
	}

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate(savedInstanceState);

		// Keeps the inherited dataModel and enables the drawer before the layout is set.
		dataModel.hasDrawer = true;

		setContentView(R.layout.activity_functions);

		// Store initially given data
		if(getIntent().hasExtra("identifiedVehicle")) {
			dataModel.identifiedVehicle =
					(Vehicle ) getIntent().getSerializableExtra("identifiedVehicle");
		}
	}

	@Override
	protected void onResume()
	{
		// The outcome of the connection arrives later through handleSocketConnectDone, which
		// decides whether the custom parts card is shown.
		EtkaServicesModel.INSTANCE.connectToDefaultServiceInBackground(this);

		super.onResume();

		((TextView) findViewById(R.id.textViewSWParts)).setText(String.valueOf(getResources().getText(R.string.textServiceParts)));

		final CardView swPartsCard = findViewById(R.id.cardViewSWParts);
		// The listener is replaced on each resume and reads identifiedVehicle at click time.
		swPartsCard.setOnClickListener(view -> {
			startSWPartsGroupsActivity(dataModel.identifiedVehicle);
		});
	}

	@Override public void onDestroy() {
		// Ends the connection requested in onResume before the activity goes away.
		EtkaServicesModel.INSTANCE.disconnectFromEtkaService(this);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		getMenuInflater().inflate(R.menu.menu_functions, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		if ( Utils.isLoggingActive(this) )
		{
			Log.i("com.obnefen.etkamobile", CLASS_LOG_TAG + "#onOptionsItemSelected()");
		}

		switch ( item.getItemId() )
		{
			case R.id.action_cart:
				if ( !ShoppingCartModel.INSTANCE.hasEntriesOfBrand(dataModel.identifiedVehicle.getBrandCode()) )
				{
					Utils.snackShort(getString(R.string.textCartEmpty), findViewById(android.R.id.content));
				}
				else
				{
					startShoppingCartActivity(toString(), false, dataModel.identifiedVehicle);
				}
				return true;

			default:
				// Items other than the cart are left to the superclass.
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu( Menu menu )
	{
		boolean result = super.onPrepareOptionsMenu(menu);

		// The cart item is updated for the vehicle's brand only when the screen has a drawer and
		// the drawer is closed.
		if ( dataModel.hasDrawer && !drawerLayout.isDrawerOpen(drawerPane) ) {
			setShoppingCartMenuItem(dataModel.identifiedVehicle.getBrandCode());
		}

		return result;
	}

	/**
	 * Callback called after connecting to the default service. The custom parts card is
	 * only shown if the connection was created.
	 * @param connected - Whether connection was created successfully or not
	 */
	@Override
	public void handleSocketConnectDone( boolean connected )
	{
		// The card is looked up on each callback. A failed connection sets it to GONE, so it also
		// takes no space in the layout.
		CardView customPartsCard = findViewById(R.id.cardViewCustomParts);
		if ( connected ) {
			customPartsCard.setVisibility(View.VISIBLE);
			customPartsCard.setOnClickListener(view -> {
				startCustomPartsActivity(dataModel.identifiedVehicle);
			});
		} else {
			customPartsCard.setVisibility(View.GONE);
		}
	}

	/**
	 * Adapter class representing the elements inside the drawer. Entries are
	 * disabled dependent from the content currently available.
	 */
	private class FunctionsDrawerListAdapter extends DrawerListAdapter
	{
		public FunctionsDrawerListAdapter( LayoutInflater inflater )
		{
			super(inflater);
		}

		@Override
		public boolean areAllItemsEnabled()
		{
			return false;
		}

		@Override
		public boolean isEnabled( int position )
		{
			// Conventional and illustrated parts depend on static flags of those activities. The
			// cart entry needs entries for the vehicle's brand, so identifiedVehicle must be set
			// whenever the list asks.
			switch ( position )
			{
				case 2: // Conventional parts
					return IllustrationListActivity.wasCreated;

				case 3: // Illustrated parts
					return IllustrationPagerActivity.wasCreated;

				case 4: // Flagged parts
					return !(dataModel.identifiedVehicle == null);

				case 5: // Shopping cart
					return ShoppingCartModel.INSTANCE.hasEntriesOfBrand(dataModel.identifiedVehicle.getBrandCode());

				default:
					return true;
			}
		}
	}
}
