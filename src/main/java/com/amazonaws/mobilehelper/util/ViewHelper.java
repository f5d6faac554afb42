package com.amazonaws.mobilehelper.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/** 
* Classe utilitaire pour l'affichage des données
*/
public final class ViewHelper {

	// Permet d'afficher une fenêtre avec le titre et le message demandés
	public static void showDialog(Activity activity, String title, String content) {
		// A null activity shows nothing and returns quietly, because the dialog builder needs an
		// Activity to attach to.
		if(activity != null) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(title);
			builder.setMessage(content);
			// A null listener still closes the dialog when OK is tapped.
			builder.setNeutralButton(android.R.string.ok, null);
			builder.show();
		}
	}
	
	// Permet d'afficher une fenêtre avec un bouton positif et un bouton négatif
	public static void showDialog(
			final Activity activity,
			final String title,
			final String message,
			final String positiveText,
			final DialogInterface.OnClickListener positiveListener,
			final String neutralText,
			final DialogInterface.OnClickListener neutralListener) {
		if(activity != null) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(title);
			builder.setMessage(message);
			builder.setPositiveButton(positiveText, positiveListener);
			// The neutralText button and its listener are placed in the negative button slot.
			builder.setNegativeButton(neutralText, neutralListener);
			builder.show();
		}
	}
}
