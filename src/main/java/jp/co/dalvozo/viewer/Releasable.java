/*
 * Two boolean checks, canClose and onStop, plus release.
 */
package jp.co.dalvozo.viewer;

interface Releasable
{
    boolean canClose();
    boolean onStop();
    void release();
}
