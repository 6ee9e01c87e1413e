/*
 * Card that shows one invoice's issue date, number, amount due, amount paid and due date, and
 * passes taps on its PDF button to an InvoiceFragment. Every constructor inflates the layout and
 * caches the child text views; setInvoice fills them and keeps the invoice for the click handler.
 * The button does nothing until both a fragment and an invoice are set, and only the constructor
 * taking an InvoiceFragment sets the fragment.
 */
package au.net.jalrimex.support.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import au.net.jalrimex.support.Helper;
import au.net.jalrimex.support.R;
import au.net.jalrimex.support.client.IiJson;
import au.net.jalrimex.support.fragments.InvoiceFragment;

import java.text.SimpleDateFormat;

public class InvoiceView extends FrameLayout {

    InvoiceFragment mInvoiceFragment;

    TextView mDateView;
    TextView mNumberView;
    TextView mAmountView;
    TextView mPaidView;
    TextView mDateDueView;
    IiJson.Invoice mInvoice;

    public InvoiceView(Context context, InvoiceFragment invoiceFragment) {
        super(context);
        setupView(context);

        // Assigning after setupView works because the click listener reads this field only at tap
        // time.
        mInvoiceFragment = invoiceFragment;
    }
    public InvoiceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupView(context);
    }
    public InvoiceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupView(context);
    }

    void setupView(Context context)
    {
        View.inflate(context, R.layout.view_invoice, this);

        mDateView = (TextView) findViewById(R.id.invoice_date);
        mNumberView = (TextView) findViewById(R.id.invoice_number);
        mAmountView = (TextView) findViewById(R.id.invoice_amount);
        mPaidView = (TextView) findViewById(R.id.invoice_paid);
        mDateDueView = (TextView) findViewById(R.id.invoice_date_due);

        final Button button = (Button) findViewById(R.id.view_pdf_button);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mInvoiceFragment != null && mInvoice != null) {
                    mInvoiceFragment.onViewPDFButtonPressed(button, mInvoice);
                }
            }
        });
    }

    public void setInvoice(IiJson.Invoice invoice) {
        // The day is zero-padded, the month is not, and the year has four digits.
        SimpleDateFormat format = new SimpleDateFormat("dd/M/yyyy");

        mDateView.setText(format.format(invoice.issueDate()));
        mNumberView.setText(Long.toString(invoice.OID));

        // Amounts are in cents and shown without a sign: -12345 becomes "$123.45", and only the
        // text colour marks it as negative.
        mAmountView.setText(String.format("$%.2f", Math.abs(invoice.TOTAL_DUE / 100.0)));
        if (invoice.TOTAL_DUE < 0) {
            mAmountView.setTextColor(Helper.colorFromValue(getContext(), 1));
        }

        mPaidView.setText(String.format("$%.2f", Math.abs(invoice.TOTAL_PAID / 100.0)));
        if (invoice.TOTAL_PAID < 0) {
            mPaidView.setTextColor(Helper.colorFromValue(getContext(), 1));
        }

        mDateDueView.setText(format.format(invoice.dueDate()));

        // Stored last, so the PDF button acts only after setInvoice has filled every field.
        mInvoice = invoice;
    }
}
