/*
 * Works out which device account of type com.google identifies the user to the authorization
 * service, and uses it to get or check a user access ID. The chosen account name is stored through
 * AuthCachingManager. getProviderData reads it back, and if that account is gone from the device
 * it asks the user through an AlertDialog built and shown on the main looper while the calling
 * thread blocks. Two monitor objects, each with a signalled flag, pass results from the main
 * thread back to the waiting caller: one for dialog creation, one for the user's choice. The
 * dialog paths block until the posted work runs, so they never return if called on the main thread
 * itself.
 */
package com.beltetor.sdk.comm.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.beltetor.sdk.comm.AuthorizationServiceProxy;
import com.beltetor.sdk.comm.CommContext;
import com.beltetor.sdk.comm.Operation;
import com.beltetor.sdk.comm.RequestUtilities;
import com.beltetor.sdk.comm.Result;
import com.beltetor.sdk.data.LicenseEngine;
import com.beltetor.sdk.data.MetadataValue;
import com.beltetor.sdk.data.MetadataValue.MetadataReliability;
import com.beltetor.sdk.exceptions.AuthException;
import com.beltetor.sdk.exceptions.ServiceException;
import com.beltetor.sdk.utilities.Constants;
import com.beltetor.sdk.utilities.StringUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * This class is an implementation of an {@link UserAuthProviderInterface} which
 * provides the name and type of a Google account on the device as the user
 * auth provider data
 *
 */
public class UserAuthAndroidAccountProvider implements UserAuthProviderInterface {
	/**
	 * Key for the account name, both in the provider data this class returns and in the cached
	 * provider data map that every cache lookup here reads.
	 */
	private static final String _ProviderDataNameKey = "android.account.name";
	/**
	 * Key for the account type; it is only written into returned provider data, never into the
	 * cache.
	 */
	private static final String _ProviderDataTypeKey = "android.account.type";

	/**
	 * Supplies the app auth token and, through its authorizer, the CommContext; both public
	 * validate and ensure methods wait on it first.
	 */
	private final AppAuthorizationFuture _appAuthFuture;

	/**
	 * Set only by the two-argument constructor; the dialog paths and both WithUI methods need it.
	 */
	private AuthUIParentInterface _uiParent = null;

	/**
	 * Stays null until a failed service response has been checked, then keeps that verdict across
	 * later calls until the next failed response overwrites it.
	 */
	private Boolean _isBlacklistedOrUnsupported = null;

	/**
	 * Written by accountResolved and read by getAndroidAccountNameViaUI after its wait ends; null
	 * means cancelled or nothing chosen.
	 */
	private String _accountNameFromUI = null;
	/**
	 * Set by the notify side and cleared by the waiter once it wakes, so each signal releases
	 * exactly one wait, even if it came before the wait began.
	 */
	private boolean _asyncAccountResolutionWasSignalled = false;
	private Object _asyncAccountResolutionMonitorObject = new Object();

	/**
	 * Filled on the main thread by getDialogInstance and read by the blocked caller after the
	 * creation signal.
	 */
	private AlertDialog _createdDialog = null;
	/**
	 * Same signal-and-reset handshake as the account flag, used for dialog creation.
	 */
	private boolean _asyncDialogCreationWasSignalled = false;
	private Object _asyncDialogCreationMonitorObject = new Object();

	/**
	 * A provider built this way has no UI parent, so it can only resolve an account from the cache
	 * or the single-account case, and the WithUI methods throw IllegalStateException.
	 */
	protected UserAuthAndroidAccountProvider(final AppAuthorizationFuture appAuthFuture) {
		super();

		if (appAuthFuture == null) {
			throw new IllegalArgumentException("'appAuthFuture' cannot be NULL");
		}

		_appAuthFuture = appAuthFuture;
	}

	/**
	 * The future is checked by the delegated constructor; this one also rejects a null UI parent.
	 */
	protected UserAuthAndroidAccountProvider(final AppAuthorizationFuture appAuthFuture, final AuthUIParentInterface uiParent) {
		this(appAuthFuture);

		if (uiParent == null) {
			throw new IllegalArgumentException("'uiParent' cannot be NULL");
		}

		_uiParent = uiParent;
	}

	@Override
	public CommContext getCommContext() {
		return _appAuthFuture.getAppAuthorizer().getCommContext();
	}

	@Override
	public boolean isProviderDataValid() {
		// True only when device metadata is non-empty, a cache entry for this provider type holds
		// a non-empty name, that name still matches an account on the device, and the cache has a
		// user access ID. For example, a cached name "a" with only account "b" on the device gives
		// false.
		boolean result = false;

		final Map<String, MetadataValue> deviceMetadata = getCommContext().getDeviceMetadata().getMetadataWithReliability();

		if ((deviceMetadata != null) && (deviceMetadata.size() > 0)) {
			// Each use of AuthCachingManager.getInstance in this class is preceded, here or in a
			// caller, by initialize with the application context.
			AuthCachingManager.initialize(getCommContext().getApplicationContext());
			final UserAuthProviderAndDataCacheEntry cacheEntry = AuthCachingManager.getInstance().getUserAuthProviderAndData();

			if (this.validateUserAuthProviderAndDataCacheEntry(cacheEntry)) {
				// the cached account must still be on the device and have a user access ID
				boolean accountIsStillAvailable = false;
				for (final Account account : this.getAndroidAccounts()) {
					// The validation above guarantees the cached name is non-empty, so calling
					// equals on it cannot hit null.
					if (cacheEntry.getCachedProviderData().get(_ProviderDataNameKey).equals(account.name)) {
						accountIsStillAvailable = true;
						break;
					}
				}
				if (!accountIsStillAvailable) {
					result = false;
				} else if (AuthCachingManager.getInstance().getUserAccessId() == null) {
					result = false;
				} else {
					result = true;
				}
			}
		}

		return result;
	}

	@Override
	public Map<String, MetadataValue> getProviderData() {
		// Returns null when device metadata is empty or no account can be resolved; otherwise a
		// new map holding the device metadata plus account name, type and SDK values.
		Map<String, MetadataValue> result = null;

		final Map<String, MetadataValue> deviceMetadata = getCommContext().getDeviceMetadata().getMetadataWithReliability();

		if ((deviceMetadata == null) || (deviceMetadata.size() <= 0)) {
			Log.w(Constants.TAG, "AuthFlow: getProviderData() failed to get device metadata");
		}
		else {
			// Building a new map keeps the account keys added below out of the map returned by
			// getDeviceMetadata.
			result = new HashMap<String, MetadataValue>();
			result.putAll(deviceMetadata);

			Account theAcct = null;
			String acctName = null;

			AuthCachingManager.initialize(getCommContext().getApplicationContext());
			final UserAuthProviderAndDataCacheEntry cacheEntry = AuthCachingManager.getInstance().getUserAuthProviderAndData();
			if (this.validateUserAuthProviderAndDataCacheEntry(cacheEntry)) {
				// first try to get the account name from the cache...
				acctName = cacheEntry.getCachedProviderData().get(_ProviderDataNameKey);
			}

			// With no valid cache entry the name is null, which matches no account, so control
			// goes straight to the UI path.
			theAcct = this.getAndroidAccountFromName(acctName);
			if (theAcct == null) {
				// ...otherwise get it via the UI
				acctName = this.getAndroidAccountNameViaUI();
				theAcct = this.getAndroidAccountFromName(acctName);

				if (theAcct == null) {
					Log.w(Constants.TAG, "AuthFlow: getProviderData() failed to get android account name");
					// The partly filled metadata map is discarded, so callers see the same null as
					// when metadata is missing.
					result = null;
				}
			}

			if (theAcct != null) {
				// An empty value is still stored, only its reliability changes; the same rule
				// applies to the type below.
				if (StringUtility.isNullOrEmpty(theAcct.name)) {
					result.put(_ProviderDataNameKey, new MetadataValue(theAcct.name, MetadataReliability.NOT_AVAILABLE));
				}
				else {
					result.put(_ProviderDataNameKey, new MetadataValue(theAcct.name, MetadataReliability.AVAILABLE));
				}

				if (StringUtility.isNullOrEmpty(theAcct.type)) {
					result.put(_ProviderDataTypeKey, new MetadataValue(theAcct.type, MetadataReliability.NOT_AVAILABLE));
				}
				else {
					result.put(_ProviderDataTypeKey, new MetadataValue(theAcct.type, MetadataReliability.AVAILABLE));
				}

				// add the metadata for the SDK
				AuthMetadataUtility.addSDKMetadataValues(result);
			}
		}

		return result;
	}

	@Override
	public String getProviderFilter() {
		return "android_account";
	}

	@Override
	public boolean isUINeeded() {
		// Starts true so a device with no accounts reports that UI is needed. Examples: two
		// accounts with cached name matching the second gives false; two accounts and no cache
		// gives true; one account and no cached name gives false.
		boolean result = true;

		final CharSequence[] accountNames = this.getAndroidAccountNames();
		if ((accountNames != null) && (accountNames.length > 0)) {
			// If there is only one account and the current cached account isn't
			// in use, or there is more than one account, it's time to handle
			// it ourselves.
			String cachedAccountName = null;

			AuthCachingManager.initialize(getCommContext().getApplicationContext());
			final UserAuthProviderAndDataCacheEntry cacheEntry = AuthCachingManager.getInstance().getUserAuthProviderAndData();
			if (this.validateUserAuthProviderAndDataCacheEntry(cacheEntry)) {
				cachedAccountName = cacheEntry.getCachedProviderData().get(_ProviderDataNameKey);
			}

			// is the current account still available on the device?
			if (!StringUtility.isNullOrEmpty(cachedAccountName)) {
				for (final CharSequence accountName : accountNames) {
					// getAndroidAccountNames stores String names, so String.equals can match; null
					// slots never match.
					if (cachedAccountName.equals(accountName)) {
						return false;
					}
				}
			}

			// if there is only one account, we're only good if it's already
			// cached.
			if ((accountNames.length == 1) && (this.validateAccountAgainstCache(accountNames[0]))) {
				result = false;
			}
		}

		return result;
	}

	public Boolean isBlacklistedOrUnsupported() {
		// Null until validateUserAccess or ensureUserAccess has processed a failed response.
		return _isBlacklistedOrUnsupported;
	}

	@Override
	public boolean validateUserAccess(final String userAccessId) {
		// Every early exit and every exception, caught by the outer catch and logged, yields
		// false; only an accepted ID returns true.
		try {
			// have we obtained an app auth token yet?
			final String appAuthToken = _appAuthFuture.get(34L, TimeUnit.SECONDS);
			if (StringUtility.isNullOrEmpty(appAuthToken)) {
				return false;
			}

			// is the provider data valid?
			if (!this.isProviderDataValid()) {
				return false;
			}

			// is everything valid?
			boolean responseSuccess = false;
			boolean status_UnberlicensedAndOKToPromptForAcctAuth = false;

			final Operation operation = AuthorizationServiceProxy.getInstance().userAccessValidate(this.getCommContext(), userAccessId,
					this);

			Result results = null;
			try {
				// Blocks until the service call finishes; interruption or execution failure is
				// wrapped in AuthException and ends in the outer catch.
				results = operation.get();
			}
			catch (final InterruptedException e) {
				throw new AuthException(e);
			}
			catch (final ExecutionException e) {
				throw new AuthException(e);
			}

			if (results == null) {
				throw new IllegalStateException("AuthFlow: userAccessValidate() failed to get results");
			}

			if (results.isSuccessfulResponse()) {
				// success!
				responseSuccess = true;

				// ...are there any claims?
				AuthCachingManager.initialize(getCommContext().getApplicationContext());
				AuthCachingManager.getInstance().setClaimsFromResult(results);
			}
			else {
				responseSuccess = false;

				try {
					// On failure the service error, if any, is recorded on the CommContext before
					// the status checks.
					final ServiceException se = RequestUtilities.getServicesException(results);
					if (se != null) {
						getCommContext().addException(se);
					}

					_isBlacklistedOrUnsupported = results.checkForBlacklistedOrUnsupported(this.getCommContext());

					if (!_isBlacklistedOrUnsupported) {
						// The re-auth status is only checked when the response was not flagged
						// blacklisted or unsupported.
						status_UnberlicensedAndOKToPromptForAcctAuth = results.checkForUnauthorizedAndOKToReAuth(getCommContext());
					}
				}
				catch (final Exception e) {
					// Errors while reading the failure are recorded but do not abort; the outcome
					// checks below use whatever flags were set.
					getCommContext().addException(e);
					Log.e(Constants.TAG, "AuthFlow: failed", e);
				}
			}

			// The field outlives a single call, so the blacklisted flag is only honoured when
			// this response failed.
			if (!responseSuccess && Boolean.TRUE.equals(_isBlacklistedOrUnsupported)) {
				return false;
			}
			else if (responseSuccess) {
				// success!
				AuthCachingManager.initialize(getCommContext().getApplicationContext());
				// On success the ID goes into the cache and then into the CommContext.
				AuthCachingManager.getInstance().setUserAccessId(userAccessId, results);
				getCommContext().setUserAccessId(userAccessId);

				return true;
			}
			else if (status_UnberlicensedAndOKToPromptForAcctAuth) {
				// delete the locally cached IDs
				AuthCachingManager.initialize(getCommContext().getApplicationContext());
				// Clears the cached IDs when the service reports unauthorized but allows re-auth;
				// the method still returns false.
				AuthCachingManager.getInstance().clearCache();
			}
		}
		catch (final Exception e) {
			Log.e(Constants.TAG, "AuthFlow: validateUserAccess() failed", e);
		}

		return false;
	}

	@Override
	public boolean validateUserAccessWithUI(final String userAccessID) {
		if (_uiParent == null) {
			throw new IllegalStateException("'uiParent' cannot be NULL");
		}

		return this.validateUserAccess(userAccessID);
	}

	@Override
	public String ensureUserAccess() {
		// Returns the new user access ID, or null on any failure, including a missing or empty
		// token and any exception, which the outer catch logs.
		try {
			// have we obtained an app auth token yet?
			final String appAuthToken = _appAuthFuture.get(34L, TimeUnit.SECONDS);

			if (StringUtility.isNullOrEmpty(appAuthToken)) {
				return null;
			}

			// Make the request synchronously
			final Operation operation = AuthorizationServiceProxy.getInstance().userAccessEnsure(this.getCommContext(), this);

			Result results = null;
			try {
				results = operation.get();
			}
			catch (final InterruptedException e) {
				throw new AuthException(e);
			}
			catch (final ExecutionException e) {
				throw new AuthException(e);
			}

			if (results == null) {
				throw new IllegalStateException("AuthFlow: userAccessEnsure() failed to get results");
			}

			String userAccessId = null;

			if (results.isSuccessfulResponse()) {
				// success!
				userAccessId = getIdFromReturn(results);
				if (StringUtility.isNullOrEmpty(userAccessId)) {
					throw new AuthException("AuthFlow: userAccessEnsure() failed to get a 'user_access_id' value");
				}

				// ...are there any claims?

				AuthCachingManager.initialize(getCommContext().getApplicationContext());
				// Order on success: claims, then the CommContext ID, then the cached ID.
				AuthCachingManager.getInstance().setClaimsFromResult(results);

				// install the app auth'ed user
				getCommContext().setUserAccessId(userAccessId);

				AuthCachingManager.initialize(getCommContext().getApplicationContext());
				AuthCachingManager.getInstance().setUserAccessId(userAccessId, results);
			}
			else {
				Log.w(Constants.TAG, "AuthFlow: userAccessEnsure() got failure results");

				boolean status_UnberlicensedAndOKToPromptForAcctAuth = false;

				try {
					final ServiceException se = RequestUtilities.getServicesException(results);
					if (se != null) {
						getCommContext().addException(se);
					}

					_isBlacklistedOrUnsupported = results.checkForBlacklistedOrUnsupported(this.getCommContext());

					// Both failure branches return null; the status checks only record state and
					// exceptions on the CommContext.
					if (_isBlacklistedOrUnsupported) {
						return null;
					}

					status_UnberlicensedAndOKToPromptForAcctAuth = results.checkForUnauthorizedAndOKToReAuth(getCommContext());

					return null;
				}
				catch (final ServiceException se) {
					// These are rethrown as AuthException, which the outer catch turns into a null
					// return.
					throw new AuthException(se);
				}
				catch (final JSONException je) {
					throw new AuthException(je);
				}
			}

			return userAccessId;
		}
		catch (final Exception e) {
			Log.e(Constants.TAG, "AuthFlow: ensureUserAccess() failed", e);

			return null;
		}
	}

	@Override
	public String ensureUserAccessWithUI() {
		if (_uiParent == null) {
			throw new IllegalStateException("'uiParent' cannot be NULL");
		}

		return this.ensureUserAccess();
	}

	// -------------
	// private methods
	// -------------

	private Account getAndroidAccountFromName(final String name) {
		// Linear scan for an exact name match; a null name matches nothing and yields null.
		Account result = null;

		for (final Account account : this.getAndroidAccounts()) {
			if (account.name.equals(name)) {
				result = account;
				break;
			}
		}

		return result;
	}

	private Account[] getAndroidAccounts() {
		final AccountManager accountManager = AccountManager.get(this.getCommContext().getApplicationContext());
		// Only accounts of type com.google are ever considered by the lookups in this class.
		return accountManager.getAccountsByType("com.google");
	}

	private CharSequence[] getAndroidAccountNames() {
		final Account[] accounts = this.getAndroidAccounts();
		CharSequence[] result = null;

		if (accounts != null) {
			// The array keeps the accounts' length; slots for null accounts or empty names stay
			// null, so indices line up with the accounts.
			result = new CharSequence[accounts.length];
			for (int i = 0; i < accounts.length; ++i) {
				if ((accounts[i] != null) && (!StringUtility.isNullOrEmpty(accounts[i].name))) {
					result[i] = accounts[i].name;
				}
			}
		}

		return result;
	}

	/**
	 * @return the cached account name
	 */
	private String getCachedAccountName() {
		// Collapses a missing entry, missing map or empty name to null; unlike
		// validateUserAuthProviderAndDataCacheEntry, it does not check the provider type.
		String result = null;
		final UserAuthProviderAndDataCacheEntry cachedAccountData = AuthCachingManager.getInstance().getUserAuthProviderAndData();

		if ((cachedAccountData != null) && (cachedAccountData.getCachedProviderData() != null)) {
			result = cachedAccountData.getCachedProviderData().get(_ProviderDataNameKey);
			if (StringUtility.isNullOrEmpty(result)) {
				result = null;
			}
		}

		return result;
	}

	/**
	 * @param newCharSequence
	 *            the account name being checked
	 * @return true if there is no cached account name or newCharSequence
	 *         matches it, false otherwise
	 */
	private boolean validateAccountAgainstCache(final CharSequence newCharSequence) {
		boolean result = false;
		final String cachedName = this.getCachedAccountName();

		// For example, cached "a" with candidate "a" gives true, no cached name gives true, and
		// cached "a" with candidate "b" gives false.
		if (StringUtility.isNullOrEmpty(cachedName) || cachedName.equals(newCharSequence.toString())) {
			result = true;
		}

		return result;
	}

	private String getAndroidAccountNameViaUI() {
		// Returns the chosen name, the single account resolved automatically, or null when
		// cancelled, when there is no UI parent, or when no dialog was made.
		String result = null;

		final CharSequence[] accountList = this.getAndroidAccountNames();

		// If there is only one account, and that account is the one stored in the cache, authenticate automatically
		if (accountList.length == 1 && this.validateAccountAgainstCache(accountList[0])) {
			// accountResolved rewrites the cache and raises the resolution signal even though
			// nobody waits here; the reset below clears that leftover signal before any real wait.
			this.accountResolved(accountList[0]);
			result = _accountNameFromUI;
		} else if (_uiParent != null) {
			AlertDialog accountDialog = null;
			// Clearing the old name and the signal first stops a stale choice or earlier signal
			// from ending the wait below at once.
			_accountNameFromUI = null;
			synchronized (_asyncAccountResolutionMonitorObject) {
				_asyncAccountResolutionWasSignalled = false;
			}

			if (accountList != null) {
				// getAndroidAccountUI may itself resolve the single-account case and return no
				// dialog; accountResolved has then already signalled, so the wait below returns at
				// once.
				accountDialog = this.getAndroidAccountUI();
			}

			if (accountDialog != null) {
				// yank the UI from the response processor
				final List<Dialog> dlgList = new ArrayList<Dialog>(1);
				dlgList.add(accountDialog);
				// The dialog is handed to the UI parent for the duration; the finally block gives
				// it back even if the wait is interrupted.
				_uiParent.takeoverUI(dlgList);
			}

			try {
				if (accountDialog != null) {
					// show the dialog
					final AlertDialog ourDialog = accountDialog;

					// This should execute the UI activity on the UI thread.
					// Even if it doesn't, we don't know how to detect if it did
					// not, or if we should retry.
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							try {
								ourDialog.show();
							}
							catch (final Exception e) {
								Log.e(Constants.TAG, "AuthFlow: getAndroidAccountNameViaUI() dialog.show() failed", e);

								// Send a signal that we don't know what's going
								// on.
								// This keeps the app from hanging while it waits
								// for a user interaction that never comes.
								UserAuthAndroidAccountProvider.this.asyncAccountResolutionNotify();
							}
						}
					});
				}

				try {
					// Blocks until a dialog listener or a show failure signals; an interruption
					// becomes AuthException.
					this.asyncAccountResolutionWait();
				}
				catch (final InterruptedException e) {
					throw new AuthException(e);
				}
			}
			finally {
				// give the UI back to the response processor
				if (accountDialog != null) {
					_uiParent.relinquishUI();
				}
			}

			// Read only after the wait, so it holds whatever the listener set, or null after a
			// cancel.
			result = _accountNameFromUI;
		}

		return result;
	}

	private AlertDialog getAndroidAccountUI() {
		// Builds but does not show a dialog; returns null when the single-account case resolves
		// automatically or when creation fails.
		AlertDialog result = null;
		final CharSequence[] accountList = this.getAndroidAccountNames();

		if ((accountList != null) && (accountList.length > 0)) {
			if (accountList.length == 1 && this.validateAccountAgainstCache(accountList[0])) {
				this.accountResolved(accountList[0]);
			} else {
				String title = _uiParent.getTheTitle();

				// A lone account that differs from the cached name still gets a list, with a title
				// saying the cached account is missing.
				if (accountList.length == 1 && !this.validateAccountAgainstCache(accountList[0])) {
					title = "Account missing. Restore or pick new account.";
				}

				// construct the dialog
				final AlertDialog.Builder builder = new AlertDialog.Builder(_uiParent.getParentActivity());

				builder.setTitle(title);

				// give it the list of accounts to choose from
				builder.setItems(accountList, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int item) {
						try {
							// The clicked index maps straight into accountList, which is also the
							// list shown as items.
							UserAuthAndroidAccountProvider.this.accountSelected(accountList[item]);
						}
						catch (final Exception e) {
							Log.e(Constants.TAG, "AuthFlow: AlertDialog onClick() failed", e);
						}
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						try {
							// Cancelling resolves with null, which releases the waiting thread,
							// then finishes the parent activity.
							UserAuthAndroidAccountProvider.this.accountResolved(null);
							UserAuthAndroidAccountProvider.this._uiParent.getParentActivity().finish();
						}
						catch (final Exception e) {
							Log.e(Constants.TAG, "AuthFlow: AlertDialog onCancel() failed", e);
						}
					}
				});

				// final "result" MUST be assigned from getDialogInstance since
				// it's evaluated on the UI thread
				result = this.getDialogInstance(builder);
			}
		}
		else {
			// there are no accounts, show a dialog that says that a valid
			// account is required.
			final AlertDialog.Builder builder = new AlertDialog.Builder(_uiParent.getParentActivity());
			builder.setMessage("You must create or sign in to a GMail account in order to use Getjar.");
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(final DialogInterface dialog) {
					try {
						UserAuthAndroidAccountProvider.this.accountResolved(null);
						UserAuthAndroidAccountProvider.this._uiParent.getParentActivity().finish();
					}
					catch (final Exception e) {
						Log.e(Constants.TAG, "AuthFlow: AlertDialog onClick() failed", e);
					}
				}
			});
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int id) {
					try {
						UserAuthAndroidAccountProvider.this.accountResolved(null);
						UserAuthAndroidAccountProvider.this._uiParent.getParentActivity().finish();
					}
					catch (final Exception e) {
						Log.e(Constants.TAG, "AuthFlow: AlertDialog onClick() failed", e);
					}
				}
			});

			// final "result" MUST be assigned from getDialogInstance since it's
			// evaluated on the UI thread
			result = this.getDialogInstance(builder);
		}

		return result;
	}

	/**
	 * Synchronized so only one caller at a time uses _createdDialog and the creation flag.
	 */
	private synchronized AlertDialog getDialogInstance(final AlertDialog.Builder builder) {
		// Cleared first so a failed create leaves the caller with null instead of an older dialog.
		_createdDialog = null;

		// This should execute the UI activity on the UI thread.
		// Even if it doesn't, we don't know how to detect if it did not, or if
		// we should retry.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				try {
					// create runs on the main thread; both the success and failure paths notify,
					// so the waiter always wakes.
					_createdDialog = builder.create();
					UserAuthAndroidAccountProvider.this.asyncDialogCreationNotify();
				}
				catch (final Exception e) {
					Log.e(Constants.TAG, "AuthFlow: getDialogInstance() failed", e);

					// Send a signal so nobody has to sit around waiting for a
					// user interaction that never comes.
					UserAuthAndroidAccountProvider.this.asyncDialogCreationNotify();
				}
			}
		});

		try {
			this.asyncDialogCreationWait();
		}
		catch (final InterruptedException e) {
			throw new AuthException(e);
		}

		return _createdDialog;
	}

	private void asyncDialogCreationWait() throws InterruptedException {
		// The loop guards against spurious wakeups; an interrupt is only printed, so this wait
		// ends only on a signal.
		synchronized (_asyncDialogCreationMonitorObject) {
			while (!_asyncDialogCreationWasSignalled) {
				try {
					_asyncDialogCreationMonitorObject.wait();
				}
				catch (final InterruptedException e) {
					e.printStackTrace();
				}
			}

			// reset for the next run
			_asyncDialogCreationWasSignalled = false;
		}
	}

	private void asyncDialogCreationNotify() {
		synchronized (_asyncDialogCreationMonitorObject) {
			// Setting the flag under the lock before notify means a signal sent before the waiter
			// arrives is not lost.
			_asyncDialogCreationWasSignalled = true;
			_asyncDialogCreationMonitorObject.notify();
		}
	}

	/**
	 * Records the choice first, which releases the waiting thread, then refreshes licenses on a
	 * separate thread so the click handler does not block the main thread.
	 */
	private void accountSelected(final CharSequence arg) {
		accountResolved(arg);

		final CommContext commContext = getCommContext();
		new Thread(new Runnable() {
			public void run() {
				try {
					final SharedPreferences.Editor edit =
							commContext.getApplicationContext().getSharedPreferences("GetJarClientPrefs", Context.MODE_PRIVATE).edit();
					edit.remove("licenseCheckTimestamp").commit();
					edit.commit();

					final LicenseEngine licenseEngineInst = new LicenseEngine(commContext);
					licenseEngineInst.retrieveServerProductLicenses(true);
					Log.i(Constants.TAG, "AuthFlow: accountSelected(): Updating License cache success");
				}
				catch (final Exception e) {
					Log.e(Constants.TAG, "AuthFlow: accountSelected(): Updating License cache failed", e);
				}
			}
		}, "Refresh License Cache Thread").start();
	}

	/**
	 * The notify is in the finally block, so the waiter is released even if caching the choice
	 * throws.
	 */
	private synchronized void accountResolved(final CharSequence arg) {
		try {
			if (arg != null) {
				_accountNameFromUI = arg.toString();
				Log.i(Constants.TAG, String.format("AuthFlow: accountResolved(): '%1$s'", _accountNameFromUI));

				final HashMap<String, String> providerDataToCache = new HashMap<String, String>(1);
				providerDataToCache.put(_ProviderDataNameKey, _accountNameFromUI);

				// cache the account that was chosen
				AuthCachingManager.initialize(getCommContext().getApplicationContext());
				// The entry is tagged with this class, so
				// validateUserAuthProviderAndDataCacheEntry accepts it only when the cached type
				// is this provider's class or a supertype.
				AuthCachingManager.getInstance().setUserAuthProviderAndData(new UserAuthProviderAndDataCacheEntry(this.getClass(), providerDataToCache));
			}
			else {
				// the user cancelled out of the account resolution UI
				_accountNameFromUI = null;
				Log.i(Constants.TAG, "AuthFlow: accountResolved(): No account was resolved for use");
			}
		}
		finally {
			this.asyncAccountResolutionNotify();
		}
	}

	private void asyncAccountResolutionWait() throws InterruptedException {
		// Unlike the dialog wait, an interrupt here is rethrown, and getAndroidAccountNameViaUI
		// turns it into AuthException.
		synchronized (_asyncAccountResolutionMonitorObject) {
			while (!_asyncAccountResolutionWasSignalled) {
				try {
					_asyncAccountResolutionMonitorObject.wait();
				}
				catch (final InterruptedException e) {
					e.printStackTrace();
					throw e;
				}
			}

			// reset for the next run
			_asyncAccountResolutionWasSignalled = false;
		}
	}

	private void asyncAccountResolutionNotify() {
		synchronized (_asyncAccountResolutionMonitorObject) {
			// Same lost-signal guard as asyncDialogCreationNotify.
			_asyncAccountResolutionWasSignalled = true;
			_asyncAccountResolutionMonitorObject.notify();
		}
	}

	private String getIdFromReturn(final Result results) {
		// For example, {"return":{"user_access_id":"x"}} gives "x"; a null result, no JSON, a null
		// "return", a missing key or a JSON error gives null.
		String result = null;

		if (results != null) {
			try {
				if ((results.getResponseJson() != null) && (!results.getResponseJson().isNull("return"))) {
					final JSONObject resultObj = results.getResponseJson().getJSONObject("return");

					if (resultObj != null && resultObj.has("user_access_id")) {
						result = resultObj.getString("user_access_id");
					}
				}
			}
			catch (final JSONException je) {
				// ignore
			}
		}

		return result;
	}

	/**
	 * Accepts an entry only if it is non-null, its provider type matches this instance, its data
	 * map is non-empty, and it holds a non-empty account name; the first failed check decides
	 * false.
	 */
	private boolean validateUserAuthProviderAndDataCacheEntry(final UserAuthProviderAndDataCacheEntry cacheEntry) {
		boolean result = false;

		if (cacheEntry == null) {
			result = false;
		}
		else if (!cacheEntry.getUserAuthProviderType().isInstance(this)) {
			result = false;
		}
		else if ((cacheEntry.getCachedProviderData() == null) || (cacheEntry.getCachedProviderData().size() <= 0)) {
			result = false;
		}
		else if (!cacheEntry.getCachedProviderData().containsKey(_ProviderDataNameKey)
				|| StringUtility.isNullOrEmpty(cacheEntry.getCachedProviderData().get(_ProviderDataNameKey))) {
			result = false;
		}
		else {
			result = true;
		}

		return result;
	}
}
