package com.renbedor.RenbedorManager;

/**
 * The app's settings for the SDK. An app sets these before it calls LiManager.initialize.
 */
public class LiConfig {

	/** The app's key: it keys the signatures of the SDK's stored data. */
	public static String ApplicationKey = "<Your Renbedor application key>";

	/** The server the SDK talks to: scheme, host name and port, with no path. */
	public static String ServerAddress = "http://localhost:8080";

	public static boolean Sandbox = true;
	public static boolean RenbedorDebug = false;
	/** Read by LiCore by reflection. */
	static boolean DevelopmentMode = false;

	public static int SDKVersion = 2;
	public static int FrameworkVersion = 2;

	public static boolean EnablePush = false;
	/** The sender id that Android's push service registers the device for. */
	public static String PushSenderID = "";
	public static boolean EnableLocationService = false;
	public static boolean EnableFacebook = false;

	public static boolean EnableChartboost = false;
	public static String ChartboostId = "";
	public static String ChartboostSignature = "";

	/** Google Play's public key of the app; the placeholder leaves Google Play purchases off. */
	public static String GooglePlayPublicKey = "<Your Google Play public key>";

	public static boolean isSandbox() {
		return Sandbox;
	}

	public static boolean isRenbedorDebugEnabled() {
		return RenbedorDebug;
	}

	public static int getSDKVersion() {
		return SDKVersion;
	}

	public static int getFrameworkVersion() {
		return FrameworkVersion;
	}

	public static boolean isPushEnabled() {
		return EnablePush;
	}

	public static boolean isLocationServiceEnabled() {
		return EnableLocationService;
	}

	public static boolean isFacebookEnabled() {
		return EnableFacebook;
	}

	public static boolean isChartboostEnabled() {
		return EnableChartboost;
	}

	public static String getChartboostId() {
		return ChartboostId;
	}

	public static String getChartboostSignature() {
		return ChartboostSignature;
	}

	public static String getGooglePlayPublicKey() {
		return GooglePlayPublicKey;
	}
}
