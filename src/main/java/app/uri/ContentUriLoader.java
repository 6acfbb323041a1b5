/*
 * Adapts Glide's ModelLoader so that Uris with the file, android.resource or content scheme are
 * loaded through a ContentResolver. Each nested factory is both the ModelLoaderFactory Glide calls
 * to build a ContentUriLoader and the FetcherFactory that loader calls back. The factory therefore
 * fixes the data type: AssetFileDescriptor, ParcelFileDescriptor or InputStream. handles filters
 * by scheme, and buildLoadData keys the load by the Uri and leaves opening it to the fetcher.
 */
package app.uri;
import com.bumptech.glide.load.data.StreamLocalUriFetcher;
import com.bumptech.glide.load.data.FileDescriptorLocalUriFetcher;
import com.bumptech.glide.load.data.AssetFileDescriptorLocalUriFetcher;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.signature.ObjectKey;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.Options;

import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;


/**
 * Loads data for Uris with the file, android.resource or content scheme through a {@link FetcherFactory}.
 *
 * @param <Data> The type of the data the returned {@link DataFetcher} will retrieve from the {@link Uri}.
 */
public class ContentUriLoader <Data> implements ModelLoader<Uri, Data> {

  /**
   * The scheme must match exactly and case-sensitively; a Uri without a scheme gives null, which
   * this set does not contain.
   */
  private static final Set<String> schemes =
      Collections.unmodifiableSet(
          new HashSet<String>(Arrays.asList(ContentResolver.SCHEME_FILE, ContentResolver.SCHEME_ANDROID_RESOURCE,
                  ContentResolver.SCHEME_CONTENT)));
  private final FetcherFactory<Data> factory;

  public ContentUriLoader(FetcherFactory<Data> factory) {
    this.factory = factory;
  }

  /**
   * width, height and options are ignored. The ObjectKey wraps the Uri, so equal Uris share a
   * cache key.
   */
  @Override
  public LoadData<Data> buildLoadData(Uri uri, int width, int height, Options options) {
    return new LoadData<>(new ObjectKey(uri), factory.createFetcher(uri));
  }

  @Override
  public boolean handles(Uri uri) {
    return schemes.contains(uri.getScheme());
  }

    /**
     * Each factory keeps the ContentResolver it was given and passes it to every fetcher it
     * creates; teardown has nothing to release.
     */
    public static final class AssetFileDescriptorFactory
             implements ModelLoaderFactory<Uri, AssetFileDescriptor>, FetcherFactory<AssetFileDescriptor> {

      @Override
      public void teardown() {
      }

      private final ContentResolver resolver;

      public AssetFileDescriptorFactory(ContentResolver resolver) {
        this.resolver = resolver;
      }

      /**
       * Builds a new loader on each call, with this factory as its fetcher source; multiFactory is
       * not used.
       */
      @Override
      public ModelLoader<Uri, AssetFileDescriptor> build(MultiModelLoaderFactory multiFactory) {
        return new ContentUriLoader<AssetFileDescriptor>(this);
      }

      /**
       * Only creates the fetcher; the Uri is opened when Glide later asks the fetcher to load.
       */
      @Override
      public DataFetcher<AssetFileDescriptor> createFetcher(Uri uri) {
        return new AssetFileDescriptorLocalUriFetcher(resolver, uri);
      }
    }

    /**
     * Factory for producing {@link ParcelFileDescriptor}s from {@link Uri}s.
     */
    public static class ParcelFileDescriptorFactory
             implements ModelLoaderFactory<Uri, ParcelFileDescriptor>,
            FetcherFactory<ParcelFileDescriptor> {

      @Override
      public void teardown() {
      }

      private final ContentResolver resolver;

      public ParcelFileDescriptorFactory(ContentResolver resolver) {
        this.resolver = resolver;
      }

      @Override
      public ModelLoader<Uri, ParcelFileDescriptor> build(MultiModelLoaderFactory multiFactory) {

        return new ContentUriLoader<ParcelFileDescriptor>(this);

      }

      @Override
      public DataFetcher<ParcelFileDescriptor> createFetcher(Uri uri) {
        return new FileDescriptorLocalUriFetcher(resolver, uri);
      }
    }

    /**
     * Factory for producing {@link InputStream}s from {@link Uri}s.
     */
    public static class InputStreamFactory implements ModelLoaderFactory<Uri, InputStream>, FetcherFactory<InputStream> {

      @Override
      public void teardown() {
      }

      private final ContentResolver resolver;

      public InputStreamFactory(ContentResolver resolver) {
        this.resolver = resolver;
      }

      @Override
      public ModelLoader<Uri, InputStream> build(MultiModelLoaderFactory multiFactory) {
        return new ContentUriLoader<InputStream>(this);
      }

      @Override
      public DataFetcher<InputStream> createFetcher(Uri uri) {
        return new StreamLocalUriFetcher(resolver, uri);
      }
    }

    /**
     * Single-method bridge that lets the one ContentUriLoader class serve all three data types.
     */
    public interface FetcherFactory <Data> {
      DataFetcher<Data> createFetcher(Uri uri);
    }

}
