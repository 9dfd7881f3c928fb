/*
 * A fix to the host, not to the app: Android's AssetManager2 takes a resource name with a leading
 * '@', as the app passes to getIdentifier ("@drawable/sereno"), but Robolectric's copy of it does
 * not and answers 0. This Robolectric shadow drops the '@' first, as Android does.
 * robolectric.properties registers it for the tests and the start.
 */
package com.gardanor.meteobellaria;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(Resources.class)
public class ShadowResourceNames extends ShadowResources {
	@RealObject
	private Resources resources;

	@Implementation
	protected int getIdentifier(String name, String defType, String defPackage) {
		String plain = name.startsWith("@") ? name.substring(1) : name;
		return reflector(ResourcesReflector.class, resources).getIdentifier(plain, defType, defPackage);
	}

	@ForType(Resources.class)
	interface ResourcesReflector {
		@Direct
		int getIdentifier(String name, String defType, String defPackage);
	}
}
