/*
 * Bundles three kits under one kit, fixed by the constructors in the order core, answers, ndk.
 * getKits exposes that read-only collection, the identifier and version are fixed strings, and the
 * class does no background work of its own.
 */
package app.crashreport;

import app.kit.Kit;
import app.kit.KitGroup;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import app.core.CoreKit;

import app.answers.AnswersKit;

import app.ndk.NdkKit;

public class Crashlytics extends Kit<Void> implements KitGroup {

    public final Collection<? extends Kit> kits;

    public final CoreKit core;

    public final AnswersKit answers;
    public final NdkKit ndk;


    public Crashlytics() {
        this(new CoreKit(), new AnswersKit(), new NdkKit());
    }

    Crashlytics(CoreKit coreKit, AnswersKit answers, NdkKit ndkKit) {
        this.core = coreKit;
        this.answers = answers;
        this.ndk = ndkKit;
        // An unmodifiable view over a fixed-size list, so callers of getKits can neither add nor
        // remove kits.
        this.kits = Collections.unmodifiableCollection(Arrays.asList(new Kit[]{coreKit, answers, ndkKit}));
    }

    @Override
    public Collection<? extends Kit> getKits() {
        return this.kits;
    }

    @Override
    public String getIdentifier() {
        return "com.crashlytics.sdk.android:crashlytics";
    }

    @Override
    public String getVersion() {
        return "2.9.5.27";
    }

    @Override
    protected Void doInBackground() {
        return null;
    }
}
