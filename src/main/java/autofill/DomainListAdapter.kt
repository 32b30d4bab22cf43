/*
 * Lists accounts in a RecyclerView for picking one to autofill. Each row shows the account's host
 * with its registrable name in bold, a label-and-username line and a shared icon. allAccounts
 * holds the full set and filteredAccounts the visible subset. filterAccounts rebuilds the subset,
 * reports its size to countChangedListener and refreshes the list, so it has to run after
 * allAccounts changes before new accounts appear. Taps go to itemClickListener.
 */
package autofill

import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.model.Account
import com.elrilio.android.R
import com.google.common.net.InternetDomainName
import java.net.URL
import java.util.Locale

class DomainListAdapter : RecyclerView.Adapter<DomainListAdapter.DomainViewHolder>() {
    class DomainViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val domainView: TextView = view.findViewById(R.id.domain)
        val usernameView: TextView = view.findViewById(R.id.username)
        val sharedIcon: ImageView = view.findViewById(R.id.isSharedIcon)
    }

    var itemClickListener: ((Account) -> Unit)? = null
    var countChangedListener: ((Int) -> Unit)? = null

    var allAccounts = arrayOf<Account>()
    var filteredAccounts: MutableList<Account> = mutableListOf()
        private set
    var filterText = ""

    override fun getItemCount() = filteredAccounts.size

    override fun onBindViewHolder(holder: DomainViewHolder, position: Int) {
        val account = filteredAccounts[position]

        holder.domainView.text = try {
            val url = URL(account.url)
            SpannableStringBuilder(url.host).also {
                // bold the label directly above the registry suffix
                val topDomain = InternetDomainName.from(url.host).topDomainUnderRegistrySuffix()
                // For host mail.example.co.uk, the top domain is example.co.uk (13 chars), so
                // start = 18 - 13 = 5 and the bold span runs from 5 to 12, covering example.
                val start = url.host.length - topDomain.toString().length
                it.setSpan(
                    StyleSpan(Typeface.BOLD),
                    start,
                    start + topDomain.parts()[0].length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        } catch (e: Exception) {
            // A malformed URL, or a host that Guava cannot place under a public suffix, such as an
            // IP address, throws here, and the row falls back to the raw url text without styling.
            SpannableStringBuilder(account.url)
        }

        // An empty label leaves just the username; otherwise the label and username are joined by
        // a bullet, as in Work • user1.
        holder.usernameView.text = if (account.label.isNotEmpty()) {
            String.format(
                "%s \u2022 %s",
                account.label, account.username
            )
        } else {
            account.username
        }

        holder.sharedIcon.visibility = if (account.isShared) View.VISIBLE else View.GONE

        holder.itemView.setOnClickListener {
            itemClickListener?.invoke(account)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        DomainViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.autofill_item,
                parent,
                false
            )
        )

    fun filterAccounts(filter: String?) {
        filter?.takeIf { it.isNotEmpty() }?.let {
            filteredAccounts.clear()
            allAccounts.forEach { account ->
                if (account.url.lowercase(Locale.getDefault()).contains(it.lowercase(Locale.getDefault()))
                    || account.label.lowercase().contains(it.lowercase(Locale.getDefault()))) {
                    filteredAccounts.add(account)
                }
            }
        } ?: run {
            filteredAccounts = allAccounts.toMutableList()
        }
        countChangedListener?.invoke(filteredAccounts.count())
        notifyDataSetChanged()
    }
}
