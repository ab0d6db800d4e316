/*
 * Shows the bill for the current order from the shared TaximeterData that Core holds: the amount
 * in each payment type, the payment status, and then the print and close controls once the screen
 * turns to its print phase. The fragment fetches that data on view creation and on each resume.
 * While resumed it registers itself for bill updates and countdown results, and registers a
 * separate listener for fiscal info; it drops all of them in onPause. update() redraws everything
 * and picks the phase from getShowingPrint(). The fiscal-info listener, the countdown results and
 * the after-print handler toggle the waitingForFiscalInfo and checkIsPrinted flags, and those
 * flags decide when auto-printing may start.
 */
package ru.zenrenix.www.ui.fragments;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.EnumMap;
import java.util.Map;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.PaymentInfoStorage;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ServerSettings;
import ru.zenrenix.www.interfaces.ResultListener;
import ru.zenrenix.www.interfaces.UpdateListener;
import ru.zenrenix.www.misc.Bill;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.misc.OrderData;
import ru.zenrenix.www.printer.PrinterManager;
import ru.zenrenix.www.service.TaximeterData;
import ru.zenrenix.www.ui.MainActivity;
import ru.zenrenix.www.utils.DialogMsg;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.utils.Utils;
import ru.zenrenix.www.view.SimpleButton;

public class BillFragment extends CommonFragment implements View.OnClickListener, View.OnLongClickListener, UpdateListener, ResultListener
{
    /**
     * Fetched from Core in onViewCreated and again in every onResume, and may be null; every use
     * after the null checks assumes it is set.
     */
    private TaximeterData taximeter;
    /**
     * Static, so all instances of this fragment share it. It is captured from the taximeter in
     * onViewCreated, and terminateOrder and the cashless payment use it.
     */
    private static int orderId;
    /**
     * Non-cancellable progress dialog shown while fiscal info is awaited. It is cancelled when a
     * new one replaces it, when the countdown ends, in update()'s fallback branch and in finish().
     */
    private ProgressDialog waitingFiscOperationDialog;
    /**
     * True from a fiscal update that needs waiting until countdown code 3 reports -1. While it is
     * true the close button is disabled and auto-print from update() is suppressed.
     */
    private boolean waitingForFiscalInfo = false;
    /**
     * Guards auto-print. tryToPrintBill and the after-print handler set it, and only
     * updateFiscalInfoListener clears it.
     */
    private boolean checkIsPrinted = false;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_bill, container, false);
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        taximeter = Core.getTaximeterData();
        // Without taximeter data nothing is set up; onResume then closes the screen.
        if (taximeter == null)
            return;
        // Remembered so terminateOrder can later check that the taximeter still holds the same
        // order.
        orderId = taximeter.getOrderId();

        // With auto-close configured and no close dialog pending, the order is terminated as good
        // at once and init() is skipped, so the buttons never get click listeners.
        if (isNeedTerminateBill())
        {
            terminateOrder(true);
            return;
        }
        init();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Fetched again rather than reusing the value from onViewCreated, so the screen follows
        // whatever Core holds at this moment.
        taximeter = Core.getTaximeterData();
        if (taximeter == null)
        {
            finish();
            return;
        }

        // The Handler is built on the main thread in onResume, so its messages arrive there. It
        // acts only in the print phase: it re-enables the print controls, marks the check as
        // printed, and closes the order when msg.what is 1.
        PrinterManager.setAfterPrintListener(new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                if (taximeter.getShowingPrint())
                {
                    rebuildPrintAct(false);
                    checkIsPrinted = true;
                    if (msg.what == 1)
                    {
                        closeOrder();
                    }
                }
            }
        });
        // All three registrations are undone in onPause. The direct update() call draws the screen
        // at once instead of waiting for the first callback.
        TaximeterData.setUpdateBill(this);
        taximeter.setUpdateTimerListener(this);
        taximeter.setUpdateFiscalInfoListener(updateFiscalInfoListener);
        update();
    }

    @Override
    public void onPause()
    {
        // Cleared before the null check, so the static bill listener never keeps pointing at a
        // paused fragment.
        TaximeterData.setUpdateBill(null);
        if (taximeter == null)
        {
            super.onPause();
            return;
        }
        taximeter.setUpdateTimerListener(null);
        taximeter.setUpdateFiscalInfoListener(null);
        // A print job is cancelled only in the print phase and only when a printer is in use.
        if (taximeter.getShowingPrint() && PrinterManager.isUsePrinter())
        {
            PrinterManager.cancel();
        }
        super.onPause();
    }

    @Override
    public void onResult(int what, Object obj)
    {
        // obj must be a non-null Integer for every code, because it is unboxed for the comparison
        // and the int parameters. Code 1 is the terminate-block countdown, code 2 the auto-close
        // countdown, in which -2 closes the screen, and code 3 the fiscal-info countdown. Other
        // codes are ignored.
        Integer time = (Integer) obj;
        switch (what)
        {
        case 1:
            updateBlockTermViews(time);
            break;

        case 2:
            if (time == -2)
            {
                finish();
            } else
            {
                updateAutoCloseBillTextView(time);
            }
            break;
        case 3:
            waitingForFiscalInfo(time);
            break;
        }
    }

    @Override
    public void update()
    {
        final View view = getView();
        // Every condition must hold: data present, an order state that is not None, the order not
        // finished, and the view attached. Otherwise the wait dialog is cancelled and the screen
        // is left.
        if (taximeter != null && taximeter.getOrderData() != null && !taximeter.getOrderState().isNone() && !taximeter.isFinish()
                && view != null)
        {
            OrderData orderData = taximeter.getOrderData();
            // Recalculated before any sum is read, so every amount below comes from the same
            // recalculation.
            taximeter.orderRecalcSumParts();
            setTextInTextView(R.id.billNumberText, orderData.getBillNumber(getActivity()));
            setTextInTextView(R.id.cashAmntText, Utils.amnt2Str(orderData.cashSum));
            setTextInTextView(R.id.cashlessAmntText, orderData.getCashlessSumForBill());
            setTextInTextView(R.id.bonusAmntText, Utils.amnt2Str(orderData.bonusSum));
            setTextInTextView(R.id.bankCardAmntText, Utils.amnt2Str(taximeter.getBankCardSum()));
            setTextInTextView(R.id.totalAmntText, taximeter.getSumStr());

            setViewVisibility(R.id.cashRow, taximeter.isVisibleCashRow());
            setViewVisibility(R.id.bonusRow, taximeter.isVisibleBonusRow());
            setViewVisibility(R.id.bankcardRow, taximeter.isVisibleBankCardRow());
            setViewVisibility(R.id.cash_less, Preferences.useMPosReader() && !orderData.isUseCostForDriver());
            setViewEnabled(R.id.cash_less, taximeter.isEnableCashlessButton());

            updateOrderBill(taximeter.getBill());

            setViewVisibility(R.id.badTermBtn, isVisibleBadTerm());
            setViewVisibility(R.id.btn_disp_call, isVisibleDispCall());

            if (!taximeter.getShowingPrint())
            {
                if (taximeter.isUseAutoPayment())
                {
                    Enums.AutoPayStatusEnum payStatus = taximeter.getAutoPaymentStatus();
                    // && binds tighter than ||, so this reads success || (none && cashSum == 0).
                    // With status None and cashSum 0 the result is shown. With None and cashSum
                    // 150 updateAutoPaymentStatus runs, and its None case hides the status text.
                    if (payStatus.isSuccess() || payStatus.isNone() && taximeter.getOrderData().cashSum == 0)
                    {
                        showPayResult();
                    } else
                    {
                        updateAutoPaymentStatus();
                    }
                } else
                {
                    // Without auto-payment, a pending close dialog takes priority and shows the
                    // ask-client prompt. Only when no dialog is pending is a paid order's result
                    // shown.
                    if (taximeter.needShowCloseDialog())
                    {
                        setViewVisibility(R.id.tv_payStatus, true);
                        setTextInTextView(R.id.tv_payStatus, R.string.ask_client_finish_pay);
                    } else
                    {
                        if (taximeter.tpOrderWasPaid())
                        {
                            showPayResult();
                        }
                    }
                }
                // Payment-phase controls: the terminate button is shown and all print-phase
                // buttons are hidden. rebuildPrintAct does the reverse.
                setViewVisibility(R.id.goodTermBtn, true);
                setViewVisibility(R.id.search_printer, false);
                setViewVisibility(R.id.print_current_order, false);
                setViewVisibility(R.id.closeOrderBtn, false);
            } else
            {
                setViewVisibility(R.id.tv_payStatus, false);
                setViewVisibility(R.id.tv_payTypeDefined, false);

                rebuildPrintAct(waitingForFiscalInfo);
                // Auto-print runs at most once per fiscal update, because checkIsPrinted is set
                // when it starts and cleared only by updateFiscalInfoListener. While fiscal data is
                // awaited, waitingForFiscalInfo(-1) prints instead.
                if (ServerSettings.hasOwnFiscalBox() && PrinterManager.isUsePrinter() && ServerSettings.autoPrintCheck() && !checkIsPrinted
                        && !waitingForFiscalInfo)
                {
                    tryToPrintBill();
                }
            }

        } else
        {
            if (waitingFiscOperationDialog != null)
            {
                waitingFiscOperationDialog.cancel();
            }
            finish();
        }
    }

    private boolean isVisibleBadTerm()
    {
        // For cashSum > 0 exactly one of this and isVisibleDispCall is true, since they test the
        // same flags in opposite ways. When cashSum <= 0 both buttons stay hidden.
        return !ServerSettings.isReplaceNotPaidByCallDisp() && !taximeter.isCanCallCreatorTaxiPhone()
                && taximeter.getOrderData().cashSum > 0;
    }

    private boolean isVisibleDispCall()
    {
        return taximeter.getOrderData().cashSum > 0
                && (ServerSettings.isReplaceNotPaidByCallDisp() || taximeter.isCanCallCreatorTaxiPhone());
    }

    private void init()
    {
        final View view = getView();
        if (view == null)
            return;


        view.findViewById(R.id.goodTermBtn).setOnClickListener(this);
        view.findViewById(R.id.closeOrderBtn).setOnClickListener(this);
        view.findViewById(R.id.btn_disp_call).setOnClickListener(this);
        view.findViewById(R.id.cash_less).setOnClickListener(this);
        view.findViewById(R.id.search_printer).setOnClickListener(this);
        view.findViewById(R.id.print_current_order).setOnClickListener(this);

        // The bad-terminate button gets only a long-click listener, so it reacts to a long press
        // through onLongClick and not to a tap.
        SimpleButton badButton = view.findViewById(R.id.badTermBtn);
        badButton.setAnimView(view.findViewById(R.id.topmostView));
        badButton.setOnLongClickListener(this);
    }

    private boolean isNeedTerminateBill()
    {
        return ServerSettings.isAutoCloseBill() && !taximeter.needShowCloseDialog();
    }

    private void updateOrderBill(Bill bill)
    {
        View view = getView();
        if (view == null)
        {
            return;
        }

        if (ServerSettings.isShowBill())
        {
            LinearLayout listLayout = view.findViewById(R.id.detailsLayout);
            // The bill fills detailsLayout on every update. A QR image is added only when fiscal
            // status exists and is completed, and only when encoding produced a bitmap.
            bill.configureView(getActivity(), listLayout);
            if (taximeter.getOrderData().fiscalStatus != null && taximeter.getOrderData().fiscalStatus.isCompleted())
            {
                Bitmap bQr = getImgQrCode();
                if (bQr != null)
                {
                    bill.addQrCode(listLayout, getContext(), bQr);
                }
            }
        } else
        {
            // When the bill is not shown, only the details text is hidden.
            view.findViewById(R.id.detailsText).setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(final View v)
    {
        switch (v.getId())
        {
        case R.id.closeOrderBtn:
            closeOrder();
            break;
        case R.id.goodTermBtn:
            terminateOnClick(true);
            break;
        case R.id.print_current_order:
            // A fresh check is created from the current taximeter data on every press.
            PrinterManager.printBill(getActivity(), taximeter.createCheck());
            break;
        case R.id.btn_disp_call:
            Core.makeDispCall();
            break;
        case R.id.search_printer:
            // This fragment is passed to PrinterManager.more as its UpdateListener.
            PrinterManager.more(getActivity(), this);
            break;
        case R.id.cash_less:
            // The cashless payment uses the cash sum and phone read at the moment of the click,
            // together with the order id captured when the view was created.
            final float costValue = taximeter.getOrderData().cashSum;
            final String phoneNumber = taximeter.getOrderData().phone;
            PaymentInfoStorage.orderPayByBankCard(getActivity(), orderId, costValue, phoneNumber);
            break;
        default:
            break;
        }
    }

    @Override
    public boolean onLongClick(View v)
    {
        switch (v.getId())
        {
        case R.id.badTermBtn:
            terminateOnClick(false);
            // The long press is consumed only on the bad-terminate button. Other views return
            // false and keep their default handling.
            return true;
        default:
            return false;
        }
    }

    private void terminateOnClick(boolean isGood)
    {
        Logger.info("terminateOnClick " + isGood + " " + taximeter.needShowCloseDialog());
        // Only a good termination with a pending close dialog asks for confirmation. A bad
        // termination is never confirmed.
        if (isGood && taximeter.needShowCloseDialog())
        {
            showTerminateDialog();

        } else
        {
            terminateOrder(isGood);
        }
    }

    private void showTerminateDialog()
    {
        new DialogMsg(getActivity()).showMessageWithOkAndCancel(R.string.warning, R.string.client_pay_card_wait_pay, -1,
                R.string.btn_finish_order, R.string.btn_wait_pay_in_app, new DialogMsg.IDialogQuestionListener()
                {
                    @Override
                    public void onResult(boolean yes)
                    {
                        // Only the confirm choice terminates; the other choice leaves the order as
                        // it is.
                        if (yes)
                        {
                            terminateOrder(true);
                        }
                    }
                });
    }

    private void terminateOrder(boolean isGood)
    {
        if (taximeter != null)
        {
            // Terminates only when the taximeter holds the captured order, when it reports -1, or
            // when the captured id is -1 and isBorder() is true. For example, with a captured id
            // of 42 and a taximeter now on 57 nothing happens, which keeps a stale screen from
            // ending another order.
            if (taximeter.getOrderId() == orderId || taximeter.getOrderId() == -1 || (orderId == -1 && taximeter.isBorder()))
            {
                taximeter.terminateOrder(isGood);
            }
        }
    }

    private void closeOrder()
    {
        if (taximeter != null)
        {
            // The screen is left even when taximeter is null.
            taximeter.closeOrder(true);
        }
        finish();
    }

    private void updateAutoCloseBillTextView(int waitLeft)
    {
        final View view = getView();
        if (view == null)
            return;

        TextView tvBlock = view.findViewById(R.id.tv_timer);
        // The label is hidden once waitLeft drops below 0, but its text is still set. With
        // waitLeft 5 it reads the auto-close label followed by " 5" in green.
        setViewVisibility(tvBlock, waitLeft >= 0);
        tvBlock.setText(getString(R.string.bill_auto_close_bill) + " " + waitLeft);
        tvBlock.setTextColor(getResources().getColor(R.color.c_green_price));
        // During auto-close the terminate button stays enabled whatever the countdown shows.
        view.findViewById(R.id.goodTermBtn).setEnabled(true);
    }

    private void updateBlockTermViews(int waitLeft)
    {
        final View view = getView();
        if (view == null)
            return;

        TextView tvBlock = view.findViewById(R.id.tv_timer);
        // For these orders the terminate button is locked while the countdown is at 0 or above.
        // With waitLeft 3 the button is disabled and the label shows the red text with " 3"; at -1
        // the button is enabled and the label hidden.
        if (taximeter.getOrderData().tpOrderAndUseBonusOrBankCard)
        {
            view.findViewById(R.id.goodTermBtn).setEnabled(waitLeft < 0);
            setViewVisibility(tvBlock, waitLeft >= 0);
            if (waitLeft >= 0)
            {
                tvBlock.setText(getString(R.string.waiting_for_pay_type_defined) + " " + waitLeft);
                tvBlock.setTextColor(getResources().getColor(R.color.c_red_text));
            }
        } else
        {
            // In the print phase tv_timer is not hidden here, so its visibility is left unchanged.
            if (!taximeter.getShowingPrint())
            {
                setViewVisibility(tvBlock, false);
            }
            setViewVisibility(R.id.tv_payTypeDefined, false);
        }
    }

    private void updateAutoPaymentStatus()
    {
        setViewVisibility(R.id.tv_payStatus, true);
        // Pending states share one waiting message, failure states share one error message, and
        // Success and None hide the status text.
        switch (taximeter.getAutoPaymentStatus())
        {
        case SendReq:
        case Create:
        case WaitPay:
            setTextInTextView(R.id.tv_payStatus, R.string.pay_bank_card_wait);
            break;
        case WaitConfirm:
            setTextInTextView(R.id.tv_payStatus, R.string.ask_client_confirm_pay);
            break;
        case Error:
        case Cancel:
            setTextInTextView(R.id.tv_payStatus, R.string.err_auto_pay);
            break;
        case Success:
        case None:
            setViewVisibility(R.id.tv_payStatus, false);
            break;

        default:
            setViewVisibility(R.id.tv_payStatus, false);
        }
    }

    private void showPayResult()
    {
        View view = getView();
        if (view == null)
            return;

        setViewVisibility(R.id.tv_payStatus, false);
        setViewVisibility(R.id.tv_timer, false);
        view.findViewById(R.id.goodTermBtn).setEnabled(true);

        TextView payDefined = view.findViewById(R.id.tv_payTypeDefined);

        payDefined.setVisibility(View.VISIBLE);

        // Cash still owed shows a red take-cash prompt; otherwise a green message says the payment
        // type is defined.
        if (taximeter.getOrderData().cashSum > 0)
        {
            payDefined.setText(R.string.take_cash);
            payDefined.setTextColor(getResources().getColor(R.color.c_red_text));
        } else
        {
            payDefined.setText(R.string.pay_type_defined);
            payDefined.setTextColor(getResources().getColor(R.color.c_green_price));
        }
    }

    private void rebuildPrintAct(boolean isWaitFiscal)
    {
        // Switches to print-phase controls: the terminate, dispatcher-call and cashless buttons
        // are hidden, and close, printer search and print are shown.
        setViewVisibility(R.id.badTermBtn, false);
        setViewVisibility(R.id.btn_disp_call, false);
        setViewVisibility(R.id.cash_less, false);
        setViewVisibility(R.id.goodTermBtn, false);
        setViewVisibility(R.id.closeOrderBtn, true);
        setViewVisibility(R.id.search_printer, true);
        setViewVisibility(R.id.print_current_order, true);

        setTextInTextView(R.id.search_printer, PrinterManager.getMoreButtonText());

        // Printing needs an enabled printer and either no fiscal wait at all, or a wait that is
        // not in progress and is over. For example, with a wait needed, isWaitFiscal false and
        // waitingFiscalDataIsOver() false, print stays disabled.
        boolean enablePrint = PrinterManager.isEnablePrint(getActivity()) && (!taximeter.needWaitingForFiscalInfo() || (!isWaitFiscal &&
                taximeter.waitingFiscalDataIsOver()));
        boolean enablePrintJob = !isWaitFiscal && PrinterManager.isUsePrinter();

        setViewEnabled(R.id.print_current_order, enablePrint);
        setViewEnabled(R.id.search_printer, enablePrintJob);
        // Closing is blocked while fiscal info is awaited.
        setViewEnabled(R.id.closeOrderBtn, !isWaitFiscal);
    }

    private Bitmap getImgQrCode()
    {
        String qrCode = taximeter.getQrCode();

        MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
        BitMatrix bitMatrix = null;
        Bitmap bitmap = null;
        try
        {
            Map<EncodeHintType, Object> hintMap = new EnumMap<>(EncodeHintType.class);
            hintMap.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            hintMap.put(EncodeHintType.MARGIN, 0);
            // Encodes a 350x350 QR code in UTF-8 with a zero margin. On a WriterException the
            // bitmap is not yet created, so the method returns null.
            bitMatrix = multiFormatWriter.encode(qrCode, BarcodeFormat.QR_CODE, 350, 350, hintMap);

            bitmap = Bitmap.createBitmap(350, 350, Bitmap.Config.ARGB_8888);

            for (int i = 0; i < 350; i++)
            {
                for (int j = 0; j < 350; j++)
                {
                    // Copies the matrix one pixel at a time, with i as the x coordinate, which
                    // makes 122,500 setPixel calls.
                    boolean isBlackVal = bitMatrix.get(i, j);
                    bitmap.setPixel(i, j, isBlackVal ? Color.BLACK : Color.WHITE);
                }
            }
        }

        catch (WriterException e)
        {
            e.printStackTrace();
        }
        return bitmap;
    }

    private void waitingForFiscalInfo(int waitLeft)
    {
        // A value of 0 or above means the wait is still running, so close and printer search stay
        // disabled. Any negative value re-enables them.
        rebuildPrintAct(waitLeft >= 0);
        // -1 ends the wait: the flag is cleared, the dialog closed, and auto-print is tried.
        // Unlike in update(), checkIsPrinted and hasOwnFiscalBox are not checked here. Other
        // negative values only rebuild the controls.
        if (waitLeft == -1)
        {
            waitingForFiscalInfo = false;
            if (waitingFiscOperationDialog != null)
            {
                waitingFiscOperationDialog.cancel();
            }
            if (!taximeter.isFinish() && ServerSettings.autoPrintCheck() && PrinterManager.isUsePrinter())
            {
                tryToPrintBill();
            }
        } else
        {
            if (waitingFiscOperationDialog != null)
                waitingFiscOperationDialog.setMessage(getString(R.string.waiting_for_fiscal_info) + ": " + String.valueOf(waitLeft));
        }
    }

    private UpdateListener updateFiscalInfoListener = new UpdateListener()
    {
        @Override
        public void update()
        {
            // New fiscal data allows auto-print again. When a wait is needed, the dialog and the
            // disabled controls stay until countdown code 3 reports -1.
            checkIsPrinted = false;
            if (taximeter.needWaitingForFiscalInfo())
            {
                showWaitingForFiscDialog();
                waitingForFiscalInfo = true;
                rebuildPrintAct(true);
            } else
            {
                waitingForFiscalInfo = false;
            }
        }
    };

    private void showWaitingForFiscDialog()
    {
        // A wait that is still shown gives way to the new one.
        if (waitingFiscOperationDialog != null)
        {
            waitingFiscOperationDialog.cancel();
        }
        waitingFiscOperationDialog = new ProgressDialog(getActivity());
        waitingFiscOperationDialog.setMessage(getString(R.string.waiting_for_fiscal_info));
        waitingFiscOperationDialog.setCancelable(false);
        waitingFiscOperationDialog.show();
    }

    private void tryToPrintBill()
    {
        // Set before printing starts, so a later update() does not start a second auto-print.
        checkIsPrinted = true;
        // With a ready printer, close and printer search are disabled for the print job. With no
        // ready printer they stay enabled while PrinterManager.more runs. The after-print handler
        // re-enables the controls through rebuildPrintAct(false).
        setViewEnabled(R.id.closeOrderBtn, !PrinterManager.isEnablePrint(getActivity()));
        setViewEnabled(R.id.search_printer, !PrinterManager.isEnablePrint(getActivity()));
        setViewEnabled(R.id.print_current_order, false);

        if (!PrinterManager.isEnablePrint(getActivity()))
        {
            // With no printer ready, printing is deferred into the listener handed to
            // PrinterManager.more, and a check is created only when that listener runs.
            PrinterManager.more(getActivity(), new UpdateListener()
            {
                @Override
                public void update()
                {
                    PrinterManager.printBill(getActivity(), taximeter.createCheck());
                }
            });
        } else
        {
            PrinterManager.printBill(getActivity(), taximeter.createCheck());
        }
    }

    private void finish()
    {
        // The wait dialog is cancelled whatever the host is, so it cannot outlive the screen.
        if (waitingFiscOperationDialog != null)
        {
            waitingFiscOperationDialog.cancel();
        }
        // setNavigationToOrder(false) is called only while the fragment is attached to a
        // MainActivity and visible; otherwise finish() only cancels the dialog.
        if (getActivity() != null && getActivity() instanceof MainActivity && isVisible())
        {
            ((MainActivity) getActivity()).setNavigationToOrder(false);
        }
    }

}
