/*
 * Supplies a fixed three-page onboarding pager: each new holder wraps an inflated item layout, and
 * binding picks one of three drawables by position and hands it to loadImage on the item's root
 * view.
 */
package onboarding

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.game.boy.databinding.ItemOnboardBinding

import gba.game.emulator.metaverse.R

import app.ads.loadImage

class OnboardingAdapter : RecyclerView.Adapter<OnboardingAdapter.OnboardingViewHolder>() {
    /**
     * Fixed at three to match the three drawable cases in bindImage; any extra page would fall to
     * the else branch and show image_ob_1.
     */
    override fun getItemCount(): Int = 3

    override fun onBindViewHolder(holder: OnboardingViewHolder, position: Int) {
        holder.bindImage(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OnboardingAdapter.OnboardingViewHolder {
        // attachToRoot is false because RecyclerView attaches the item view itself.
        val binding = ItemOnboardBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return OnboardingViewHolder(binding)
    }

    inner class OnboardingViewHolder(val binding: ItemOnboardBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bindImage(position: Int) {
            // ContextCompat.getDrawable may return null, and that value is passed to loadImage as
            // is.
            when (position) {
                0 -> binding.root.loadImage(ContextCompat.getDrawable(binding.root.context, R.drawable.image_ob_1))
                1 -> binding.root.loadImage(ContextCompat.getDrawable(binding.root.context, R.drawable.image_ob_2))
                2 -> binding.root.loadImage(ContextCompat.getDrawable(binding.root.context, R.drawable.image_ob_3))
                else -> binding.root.loadImage(ContextCompat.getDrawable(binding.root.context, R.drawable.image_ob_1))
            }

        }
    }
}
