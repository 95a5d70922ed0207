/*
 * Shows one apartment-user record for editing and sends delete, profile-update and password-change
 * requests to a SOAP token service. ViewInit fills the form from the apartuser field and wires the
 * buttons; each action builds a parameter map with the user id and the login token and hands it to
 * a new HttpThread. The thread makes the call off the UI thread, branches on methodName, and reads
 * the result code. It then updates the shared list in ApartuserFragment, pops this fragment
 * through onBackPressed, or calls AuthFail on the UI thread. Create the fragment with newInstance
 * before it is shown, because every step reads apartuser.
 */
package com.lannomex.bluetooth.anlockblueRent.newversion;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;

import com.lannomex.bluetooth.anlockblueRent.BackHandledFragment;
import com.lannomex.bluetooth.anlockblueRent.GlobalData;
import com.lannomex.bluetooth.anlockblueRent.MainActivity;
import com.lannomex.bluetooth.anlockblueRent.R;
import com.lannomex.bluetooth.anlockblueRent.hotel.CallWebService;
import com.lannomex.bluetooth.anlockblueRent.newversion.datatype.DataApartuser;
import com.lannomex.bluetooth.anlockblueRent.newversion.datatype.DataResult;
import com.beardedhen.androidbootstrap.BootstrapButton;
import com.beardedhen.androidbootstrap.BootstrapEditText;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;

import java.util.HashMap;

import org.ksoap2.serialization.SoapObject;

public class ApartuserContentFragment extends BackHandledFragment {
    /**
     * The record being edited; it must be non-null, with non-null UserName, Mobile and Remark,
     * because ViewInit trims them directly. A successful update writes the new Mobile and Remark
     * back into this same object, so the list that shares it changes as well.
     */
    DataApartuser apartuser;
    private MainActivity mActivity;
    private PtrClassicFrameLayout mPtrFrame;
    private BootstrapEditText beditUsername, beditPwd1, beditPwd2,beditContent,beditMobile;
    /**
     * Set by the first onBackPressed so that the back stack is popped at most once, even when both
     * Cancel and a successful delete reach onBackPressed.
     */
    private boolean hadIntercept;
    private BootstrapButton btnCancel, btnSave,btnDelete,btnUpdatePwd;

    /**
     * The record is set only on the field here, not in an arguments bundle, so a fragment made
     * without this factory has a null apartuser and fails in ViewInit.
     */
    public static ApartuserContentFragment newInstance(DataApartuser apartuser) {
        final ApartuserContentFragment fragment = new ApartuserContentFragment();
        fragment.apartuser = apartuser;
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a MainActivity; any other activity throws ClassCastException here, and
        // the dialogs, messages and the token lookup all depend on this field.
        mActivity = (MainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_apartuser_content, container, false);
        ViewInit(v);
        return v;
    }


    private void ViewInit(View v) {
        beditUsername = (BootstrapEditText) v.findViewById(R.id.beditapartusername);
        beditPwd1 = (BootstrapEditText) v.findViewById(R.id.beditapartuserpass1);
        beditPwd2 = (BootstrapEditText)v.findViewById(R.id.beditapartuserpass2);
        beditContent = (BootstrapEditText)v.findViewById(R.id.beditapartusercontent);
        beditMobile = (BootstrapEditText)v.findViewById(R.id.beditapartusermobile);

        TextView  txtCreateTimes = (TextView) v.findViewById(R.id.txtapartusercreatetimes);
        TableRow tabpwd1 = (TableRow) v.findViewById(R.id.tabrowpass1);
        TableRow tabpwd2 = (TableRow)v.findViewById(R.id.tabrowpass2);

        // The password rows stay hidden because the password is changed through the separate
        // dialog opened by btnUpdatePwd.
        tabpwd1.setVisibility(View.GONE);
        tabpwd2.setVisibility(View.GONE);

        btnCancel = (BootstrapButton) v.findViewById(R.id.btnapartusercancel);
        btnSave = (BootstrapButton) v.findViewById(R.id.btnapartusersave);
        btnDelete = (BootstrapButton)v.findViewById(R.id.btnapartuserdelete);
        btnUpdatePwd = (BootstrapButton)v.findViewById(R.id.btnapartuserpwdedit);

        beditUsername.setText(apartuser.UserName.trim());
        // The user name is the record's identity and can't be edited; requests identify the user
        // by apartuser.UserId, not by this text.
        beditUsername.setEnabled(false);
        beditMobile.setText(apartuser.Mobile.trim());
        beditContent.setText(apartuser.Remark.trim());


        btnCancel = (BootstrapButton) v.findViewById(R.id.btnapartusercancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // A confirmation dialog is shown first, and only its positive button sends the
                    // delete request; the negative button just dismisses the dialog.
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    builder.setMessage(String.format("确认删除该管家帐号:%s",apartuser.UserName.trim()));
                    builder.setTitle("警告");
                    builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ResponseDeleteapartuser(apartuser);
                        }
                    });
                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }catch (Exception ex) {
                    GlobalData.ShowFailMsg(mActivity,ex.getMessage());
                }
            }
        });
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String content = beditContent.getText().toString().trim();
                    String mobile = beditMobile.getText().toString().trim();
                    // The button is disabled before the request starts so that a double tap can't
                    // send two updates. The worker thread's finally block re-enables it, and the
                    // catch below re-enables it if starting the request throws.
                    btnSave.setEnabled(false);
                    ResponseUpdateapartuser(mobile,content);
                }catch (Exception ex) {
                    GlobalData.ShowFailMsg(mActivity,ex.getMessage());
                    btnSave.setEnabled(true);
                }
            }
        });
        btnUpdatePwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                try {
                    final EditText et = new EditText(v.getContext());
                    et.setFocusable(true);
                    // A password-style input is built on the fly as the dialog's only view, so the
                    // typed value is masked.
                    et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    new AlertDialog.Builder(v.getContext()).setTitle("输入新密码：")
                            .setIcon(R.drawable.passinput
                            )
                            .setView(et)
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    String newpass = et.getText().toString().trim();
                                    // A value that is empty or only whitespace is rejected with a
                                    // message and no request is sent. For example, "   " trims to
                                    // empty and is refused, while " ab " is sent as "ab".
                                    if (newpass.trim().isEmpty()) {
                                        GlobalData.ShowFailMsg(mActivity,"密码不能为空");
                                    } else {
                                        ResponseUpdatePwd(newpass);
                                    }
                                }
                            })
                            .setNegativeButton("取消", null)
                            .show();
                } catch (Exception ex) {
                    GlobalData.ShowFailMsg(mActivity,ex.getMessage());
                }

            }
        });
    }
    @Override
    protected boolean onBackPressed() {
        // The first call pops this fragment and returns true to show the back press was handled.
        // Later calls return false so the caller falls back to its default behaviour instead of
        // popping a second time.
        if (hadIntercept)
            return false;
        getActivity().getSupportFragmentManager().popBackStack();
        hadIntercept = true;
        return true;
    }

    /**
     * The record is passed in, but its UserId is the only value sent, together with the session
     * token under verifydata.
     */
    public  void ResponseDeleteapartuser(DataApartuser apartuser) {
        HttpThread httpthr = new HttpThread(null);
        HashMap<String, Object> prams = new HashMap<String, Object>();
        try {
            // Each value is turned into bytes and back into a String with UTF-8. If a lookup
            // throws, for example because the token is null, the trace is printed and the request
            // still starts with only the keys put before the failure.
            prams.put("userid", new String(String.valueOf(apartuser.UserId).trim().getBytes(), "UTF-8"));
            prams.put("verifydata", new String(mActivity.mainApp.dataLogin.token.toString().getBytes(), "UTF-8"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        String requesturl = "http://rentservice.example:9999/ServiceRentToken.asmx";
        String namespace = "http://rentservice.example/";
        String methodname = "DeleteApartuser";
        httpthr.doStart(requesturl, namespace, methodname, prams);
    }
    /**
     * Sends the trimmed password for this fragment's apartuser; the reply is handled in the
     * UpdateApartuserPwd branch of HttpThread.run.
     */
    public  void ResponseUpdatePwd(String pwd) {
        HttpThread httpthr = new HttpThread(null);
        HashMap<String, Object> prams = new HashMap<String, Object>();
        try {
            prams.put("userid", new String(String.valueOf(apartuser.UserId).trim().getBytes(), "UTF-8"));
            prams.put("pwd", new String(pwd.trim().getBytes(), "UTF-8"));
            prams.put("verifydata", new String(mActivity.mainApp.dataLogin.token.toString().getBytes(), "UTF-8"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        String requesturl = "http://rentservice.example:9999/ServiceRentToken.asmx";
        String namespace = "http://rentservice.example/";
        String methodname = "UpdateApartuserPwd";
        httpthr.doStart(requesturl, namespace, methodname, prams);
    }
    /**
     * Called with the trimmed text of the mobile and remark fields from the Save button.
     */
    public  void ResponseUpdateapartuser(String Mobile,String Remark) {
        HttpThread httpthr = new HttpThread(null);
        HashMap<String, Object> prams = new HashMap<String, Object>();
        try {
            prams.put("userid", new String(String.valueOf(apartuser.UserId).trim().getBytes(), "UTF-8"));
            // The Mobile argument is sent under the realname key, so the service receives the
            // mobile text in that field.
            prams.put("realname", new String(Mobile.trim().getBytes(), "UTF-8"));
            prams.put("remark", new String(Remark.trim().getBytes(), "UTF-8"));
            prams.put("verifydata", new String(mActivity.mainApp.dataLogin.token.toString().getBytes(), "UTF-8"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        String requesturl = "http://rentservice.example:9999/ServiceRentToken.asmx";
        String namespace = "http://rentservice.example/";
        String methodname = "UpdateApartuser";
        httpthr.doStart(requesturl, namespace, methodname, prams);
    }

    /**
     * A one-shot worker thread: each request creates a new instance, and doStart must be called
     * exactly once, since Thread.start throws if called again.
     */
    public class HttpThread extends Thread {
        private Handler handle = null;
        String url = null;
        String nameSpace = null;
        String methodName = null;
        HashMap<String, Object> params = null;
        public HttpThread(Handler handler) {
            handle = handler;
        }

        /**
         * Stores the call details before start() so that run() sees them on the new thread; the
         * url argument is stored, but run passes its own fixed service address to CallWebService.
         */
        public void doStart(String url, String nameSpace, String methodName, HashMap<String, Object> params) {
            this.url = url;
            this.nameSpace = nameSpace;
            this.methodName = methodName;
            this.params = params;
            start();
        }

        @Override
        public void run() {
            super.run();
            //执行当前的回调函数
            try {
                // Exactly one of the three methodName checks matches. A name that matches none
                // makes no call, and the finally block still runs.
                if (methodName.equals("DeleteApartuser")) {
                    SoapObject result = null;
                    result = CallWebService.CallWebService("http://rentservice.example:9999/ServiceRentToken.asmx",nameSpace,methodName,params);
                    DataResult dataResult = new DataResult(result);
                    // The result codes are -2 for an expired global authorisation, which is handed
                    // to AuthFail on the UI thread, and 1 for success; any other code, for example
                    // 0, shows the server's message as a failure.
                    if (dataResult.resultCode == -2) {// 全局授权信息过期
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mActivity.mainApp.AuthFail();
                            }
                        });
                        return;
                    } else if (dataResult.resultCode != 1) {
                        GlobalData.ShowFailMsg(mActivity,String.format("删除管家失败:%s",dataResult.message));
                        return;
                    } else {
                        GlobalData.ShowSuccessMsg(mActivity,String.format("%s管家删除成功",apartuser.UserName));
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The list fragment is found by its tag and may be absent, in
                                // which case only this fragment is popped.
                                Fragment findfragment = mActivity.getSupportFragmentManager().findFragmentByTag("apartuserFragment");
                                if (findfragment != null) {
                                    ApartuserFragment foundfrag = (ApartuserFragment)findfragment;
                                    // The loop scans backwards and removes only the first entry
                                    // whose UserId matches, then stops. Going backwards keeps the
                                    // indexes of the entries not yet checked valid after a
                                    // removal.
                                    for(int i =foundfrag.userList.size()-1;i >=0;i--) {
                                        if(foundfrag.userList.get(i).UserId == apartuser.UserId) {
                                            foundfrag.userList.remove(i);
                                            break;
                                        }
                                    }
                                    foundfrag.apartuserAdapter.notifyDataSetChanged();
                                }
                                // A successful delete closes this screen. If the user has already
                                // left with Cancel, hadIntercept makes this call return false
                                // without popping again.
                                onBackPressed();
                            }
                        });
                    }
                }
                if (methodName.equals("UpdateApartuser")) {
                    SoapObject result = null;
                    result = CallWebService.CallWebService("http://rentservice.example:9999/ServiceRentToken.asmx",nameSpace,methodName,params);
                    DataResult dataResult = new DataResult(result);
                    if (dataResult.resultCode == -2) {// 全局授权信息过期
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mActivity.mainApp.AuthFail();
                            }
                        });
                        return;
                    } else if (dataResult.resultCode != 1) {
                        GlobalData.ShowFailMsg(mActivity,String.format("列新管家失败:%s",dataResult.message));
                        return;
                    } else {
                        GlobalData.ShowSuccessMsg(mActivity,String.format("%s管家资料更新成功",apartuser.UserName));
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The record is updated from the edit fields as they are when the
                                // reply arrives on the UI thread, not from the values captured
                                // when Save was pressed.
                                apartuser.Mobile = beditMobile.getText().toString().trim();
                                apartuser.Remark = beditContent.getText().toString().trim();
                                Fragment findfragment = mActivity.getSupportFragmentManager().findFragmentByTag("apartuserFragment");
                                if (findfragment != null) {
                                    ApartuserFragment foundfrag = (ApartuserFragment)findfragment;
                                    // Refreshes the list, which holds the same apartuser object,
                                    // so the new mobile and remark appear without reloading the
                                    // list.
                                    foundfrag.apartuserAdapter.notifyDataSetChanged();
                                }
                            }
                        });
                    }
                }
                // A password change only shows a message; no other state changes and the screen
                // stays open.
                if (methodName.equals("UpdateApartuserPwd")) {
                    SoapObject result = null;
                    result = CallWebService.CallWebService("http://rentservice.example:9999/ServiceRentToken.asmx",nameSpace,methodName,params);
                    DataResult dataResult = new DataResult(result);
                    if (dataResult.resultCode == -2) {// 全局授权信息过期
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mActivity.mainApp.AuthFail();
                            }
                        });
                        return;
                    } else if (dataResult.resultCode != 1) {
                        GlobalData.ShowFailMsg(mActivity,String.format("管家%s密码修改失败",apartuser.UserName));
                        return;
                    } else {
                        GlobalData.ShowSuccessMsg(mActivity,String.format("管家%s密码修改成功",apartuser.UserName));
                    }
                }
            } catch (Exception ex) {
                // Network or parsing exceptions from any of the three calls end here with a single
                // generic message that includes the exception text.
                GlobalData.ShowFailMsg(mActivity,String.format("网络请求出错:%s",ex.getMessage()));
                return;
            } finally {
                // Runs after every path, including the early returns and the delete path, so Save
                // is always re-enabled once the request ends, whichever button started it.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        btnSave.setEnabled(true);
                    }
                });

            }
        }

    }
}
