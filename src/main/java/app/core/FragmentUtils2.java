/*
 * Replaces the fragment in a container, and either pushes that change onto the back stack or
 * clears the back stack first.
 */
package app.core;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class FragmentUtils2 {


    public static void popAllBackStack(FragmentManager fragmentManager) {

        // The count shrinks as i grows, so with four entries this loop pops only twice; whatever
        // remains is removed by the inclusive pop below, which runs asynchronously.
        for (int i = 0; i < fragmentManager.getBackStackEntryCount(); i++) {
            fragmentManager.popBackStackImmediate();
        }

        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

    }


    public static void showFragment(Fragment fragment, boolean addToBackStack, String tag, FragmentManager fragmentManager, int container) {

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(container, fragment, tag);
        if (addToBackStack)
            transaction.addToBackStack(tag);
        else
            popAllBackStack(fragmentManager);

        transaction.commit();
    }

}
