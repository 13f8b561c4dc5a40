/*
 * Acts as the design view of a DesignPresenter that each init rebuilds. init resets the choice and
 * paging state, subscribes the new presenter and asks it for templates, then for filters. The
 * presenter answers through the view callbacks, and resume and pause subscribe and unsubscribe
 * whichever presenter is current.
 */
package com.zenvatia.printicularandroid.screen.edittemplates.view.bottomsheets

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.view.View
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.galvaren.printicularsdk.PrinticularSDK
import com.galvaren.printicularsdk.model.jsonapi.base.ICategory
import com.galvaren.printicularsdk.model.jsonapi.base.IProduct
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplate
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplateGroupTag
import com.zenvatia.photokit.models.Photo
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.core.BaseCoroutine
import com.zenvatia.printicularandroid.core.TemplateRepository
import com.zenvatia.printicularandroid.databinding.BottomSheetDesignSelectionBinding
import com.zenvatia.printicularandroid.model.v2.V2OrderItem
import com.zenvatia.printicularandroid.screen.baseActivity.view.BaseActivityKotlin
import com.zenvatia.printicularandroid.screen.edittemplates.BaseBottomSheetActionListener
import com.zenvatia.printicularandroid.screen.edittemplates.DesignActionListeners
import com.zenvatia.printicularandroid.screen.edittemplates.EditTemplatesContract
import com.zenvatia.printicularandroid.screen.edittemplates.presenter.DesignPresenter
import com.zenvatia.printicularandroid.screen.edittemplates.view.EditTemplateActivity
import com.zenvatia.printicularandroid.screen.edittemplates.view.adapters.OptionAdapter
import kotlinx.coroutines.launch

/**
 * The design sheet: the designs of the product's category (a page at a time as the list is
 * scrolled), filtered by the tags picked. When the designs first arrive for a product, the design
 * in use (else the one the screen was opened with) is chosen again, so the screen draws with it.
 */
class SelectDesignBottomSheetViewHolder(
    private val productCategory: ICategory,
    private val comboTemplateType: String?,
    private val binding: BottomSheetDesignSelectionBinding,
    private val designActionListener: DesignActionListeners.ActionListener,
    actionListener: BaseBottomSheetActionListener
) : BaseBottomSheetViewHolder(binding.root, actionListener), EditTemplatesContract.DesignView,
    DesignActionListeners.PagingListener, BaseCoroutine {

    private val context: Context = rootLayout.context
    /**
     * One repository serves the holder's whole life and is passed to every presenter that init
     * creates; the template and tag lists shown are read from it.
     */
    private val repository = TemplateRepository(BaseActivityKotlin.sPrinticularOrder, PrinticularSDK.shared(context))
    private var presenter: DesignPresenter? = null
    /**
     * Read once at construction; it is null when no activity is found or the intent has no such
     * extra.
     */
    private var launchTemplateId: String? = activity(context)?.intent?.getStringExtra(EditTemplateActivity.TEMPLATE_ID)
    /**
     * The design marked in the list and passed as previous on the next pick; init seeds it with
     * the selected template.
     */
    private var chosen: ProductTemplate? = null
    /**
     * Set by init so that the first setUpDesignSelector after it sends chosen to the listener
     * again, with no previous design.
     */
    private var applyOnSetUp = false
    private var designs: OptionAdapter<ProductTemplate>? = null
    private val selectedTags = mutableSetOf<ProductTemplateGroupTag>()
    /**
     * Once true, scrolling requests no more pages until the next init.
     */
    private var lastPageLoaded = false
    /**
     * Blocks a second page request while one is running; it is cleared when a page arrives or the
     * last page is reported.
     */
    private var paging = false

    init {
        binding.buttonRetry.setOnClickListener { launch { presenter?.getTemplates(true) } }
        binding.recyclerViewDesigns.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Paging needs a linear layout manager; with any other kind, scrolling requests
                // nothing.
                val layoutManager = recyclerView.layoutManager as? LinearLayoutManager ?: return
                // Example: with 20 items, last visible position 19 >= 19 starts one request, and
                // later scroll events see paging true and wait.
                if (!paging && !lastPageLoaded && layoutManager.findLastVisibleItemPosition() >= layoutManager.itemCount - 1) {
                    paging = true
                    launch { presenter?.pageTemplates() }
                }
            }
        })
    }

    fun init(orderItem: V2OrderItem, primaryCategoryId: Int?, templateType: String?, selectedTemplate: ProductTemplate?,
             selectedProduct: IProduct, categoryName: String, forceUpdate: Boolean) {
        binding.textViewTitle.text = context.getString(R.string.choose_design) + " · " +
            categoryName.ifEmpty { productCategory.displayName.orEmpty() }
        // The old presenter is unsubscribed before its reference is dropped, since onPause could
        // not reach it afterwards.
        presenter?.unsubscribe()
        chosen = selectedTemplate
        applyOnSetUp = true
        lastPageLoaded = false
        paging = false
        // A null templateType falls back to the type the holder was built with. Both calls run in
        // one coroutine, so filters are asked for only after getTemplates returns.
        presenter = DesignPresenter(orderItem, selectedProduct, primaryCategoryId, templateType ?: comboTemplateType, selectedTemplate,
            repository, this).also { presenter ->
            presenter.subscribe(this)
            launch {
                presenter.getTemplates(forceUpdate)
                presenter.getTemplateFilters()
            }
        }
    }

    override fun onResume(owner: LifecycleOwner) {
        presenter?.subscribe(this)
    }

    override fun onPause(owner: LifecycleOwner) {
        presenter?.unsubscribe()
    }

    /**
     * Also clears paging, so a request that ended with the last page leaves no flag set.
     */
    override fun onLastPageLoaded() {
        lastPageLoaded = true
        paging = false
    }

    override fun setUpLoadingDesignSelector() {
        binding.progressDesigns.visibility = View.VISIBLE
        binding.recyclerViewDesigns.visibility = View.INVISIBLE
    }

    override fun setUpDesignSelector(photo: Photo?, selectedTemplate: ProductTemplate?, isDesignerPrint: Boolean,
                                     repository: TemplateRepository, product: IProduct) {
        binding.progressDesigns.visibility = View.GONE
        val templates = repository.getTemplates()
        // A design already chosen wins; otherwise the template whose id matches the id the screen
        // was launched with, if this list holds one.
        chosen = chosen ?: launchTemplateId?.let { id -> templates.firstOrNull { it.id == id } }
        // Cleared at once, so later setups, even for another product, never fall back to the
        // launch id.
        launchTemplateId = null
        designs = OptionAdapter(templates, { it.name.orEmpty() }, { it == chosen }, { image, template ->
            template.thumbnail?.url?.let { Glide.with(image).load(it).into(image) }
        }) { template ->
            val previous = chosen
            chosen = template
            designActionListener.onDesignSelected(template, previous, product)
        }
        binding.recyclerViewDesigns.adapter = designs
        binding.textViewNoDesign.visibility = if (templates.isEmpty()) View.VISIBLE else View.GONE
        // Runs once per init, and the flag is cleared before the call so the same setup never
        // sends the design twice. chosen may be null when nothing was selected and no launch id
        // matched.
        if (applyOnSetUp) {
            applyOnSetUp = false
            designActionListener.onDesignSelected(chosen, null, product)
        }
    }

    /**
     * Later pages are appended to the adapter built by the last setup; before any setup, designs
     * is null and the page is dropped.
     */
    override fun updateTemplateRecyclerView(templates: List<ProductTemplate>) {
        paging = false
        designs?.append(templates)
    }

    override fun showDesignRecyclerView() {
        binding.recyclerViewDesigns.visibility = View.VISIBLE
    }

    override fun hideDesignRecyclerView() {
        binding.recyclerViewDesigns.visibility = View.GONE
    }

    override fun showFilterRecyclerView() {
        binding.recyclerViewFilters.visibility = View.VISIBLE
    }

    override fun hideFilterRecyclerView() {
        binding.recyclerViewFilters.visibility = View.GONE
    }

    override fun updateFilterRecyclerView(isFolded: Boolean) {
        // Forgets picked tags the repository no longer offers, so the new tag list cannot keep a
        // filter the user can neither see nor unpick.
        selectedTags.retainAll(repository.getTags().toSet())
        binding.recyclerViewFilters.adapter = OptionAdapter(repository.getTags(), { it.displayName ?: it.name.orEmpty() },
            { it in selectedTags }) { tag ->
            if (!selectedTags.remove(tag)) selectedTags.add(tag)
            // A tap toggles the tag: remove returns false when it was not picked, so it is added.
            // The presenter gets a copy of the set as it is after the toggle.
            launch { presenter?.setTemplateFilters(selectedTags.toList()) }
        }
    }

    override fun hideNoDesignView() {
        binding.textViewNoDesign.visibility = View.GONE
    }

    override fun showRetryLayout() {
        binding.progressDesigns.visibility = View.GONE
        binding.layoutRetry.visibility = View.VISIBLE
    }

    override fun hideRetryLayout() {
        binding.layoutRetry.visibility = View.GONE
    }

    override fun showHandle() {
        binding.imageViewHandle.visibility = View.VISIBLE
    }

    /**
     * Unwraps ContextWrapper layers until an Activity appears; any other context gives null.
     */
    private fun activity(context: Context): Activity? = when (context) {
        is Activity -> context
        is ContextWrapper -> activity(context.baseContext)
        else -> null
    }
}
